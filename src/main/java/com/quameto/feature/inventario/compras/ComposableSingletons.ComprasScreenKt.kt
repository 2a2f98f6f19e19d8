package com.quameto.feature.inventario.compras

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the purchases screen.
@OptIn(ComposeCompilerApi::class)
object `ComposableSingletons$ComprasScreenKt` {
    /**
     * Each field holds one composable lambda, built once when this object is first loaded and then
     * reused on every recomposition. Callers read the same instance each time, so the parameter
     * passed to them never changes identity, and Compose can skip them when nothing else changes.
     * The integer is the group key Compose uses to find this lambda's slot in the composition.
     * Each key must stay unique within this object and the same from one build to the next, or
     * saved composition positions will not match. The `false` argument turns off recomposition
     * tracking for the lambda. That holds only because the block reads nothing from an enclosing
     * scope. A block that starts capturing changing values can no longer live here as a shared
     * instance.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1559463912,
        false, `ComposableSingletons$ComprasScreenKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1643520961,
        false, `ComposableSingletons$ComprasScreenKt$12`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-533799345,
        false, `ComposableSingletons$ComprasScreenKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1874762794,
        false, `ComposableSingletons$ComprasScreenKt$34`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1304490988,
        false, `ComposableSingletons$ComprasScreenKt$43`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(296309807,
        false, `ComposableSingletons$ComprasScreenKt$44`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(581445710,
        false, `ComposableSingletons$ComprasScreenKt$45`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(709781836,
        false, `ComposableSingletons$ComprasScreenKt$46`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-691109653,
        false, `ComposableSingletons$ComprasScreenKt$47`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The field order does not follow the suffix numbers of the INSTANCE classes. Each field is
     * bound to its block by the class it names, not by its position, so reordering these lines
     * changes nothing at runtime.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(481893936,
        false, `ComposableSingletons$ComprasScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-973656665,
        false, `ComposableSingletons$ComprasScreenKt$3`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-1521262333,
        false, `ComposableSingletons$ComprasScreenKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(-993021884,
        false, `ComposableSingletons$ComprasScreenKt$5`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-464781435,
        false, `ComposableSingletons$ComprasScreenKt$6`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Like the other RowScope entries, this cast is unchecked. If the block's real arity or
     * receiver differs, the error appears only when the lambda is invoked, not when this object
     * loads.
     */
    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1737500305,
        false, `ComposableSingletons$ComprasScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(688269721,
        false, `ComposableSingletons$ComprasScreenKt$8`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(2063480656,
        false, `ComposableSingletons$ComprasScreenKt$9`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(-1768380784,
        false, `ComposableSingletons$ComprasScreenKt$10`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(1254367879,
        false, `ComposableSingletons$ComprasScreenKt$11`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(163526854,
        false, `ComposableSingletons$ComprasScreenKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(146239304,
        false, `ComposableSingletons$ComprasScreenKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(-808975347,
        false, `ComposableSingletons$ComprasScreenKt$15`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1997950290,
        false, `ComposableSingletons$ComprasScreenKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1228722857,
        false, `ComposableSingletons$ComprasScreenKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(709000064,
        false, `ComposableSingletons$ComprasScreenKt$18`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(-1129673015,
        false, `ComposableSingletons$ComprasScreenKt$19`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(-1768720555,
        false, `ComposableSingletons$ComprasScreenKt$20`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(-1233439052,
        false, `ComposableSingletons$ComprasScreenKt$21`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(-973039037,
        false, `ComposableSingletons$ComprasScreenKt$22`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(-991840728,
        false, `ComposableSingletons$ComprasScreenKt$24`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1274584015,
        false, `ComposableSingletons$ComprasScreenKt$25`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(1076976085,
        false, `ComposableSingletons$ComprasScreenKt$26`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1357585677,
        false, `ComposableSingletons$ComprasScreenKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(-1788663373,
        false, `ComposableSingletons$ComprasScreenKt$28`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * A LazyItemScope receiver means this block is the content of a single lazy-list item, not a
     * whole list. It can use item-level modifiers such as fillParentMaxWidth. It is shared, so
     * every use gets the same fixed content and cannot depend on the item's data.
     */
    internal val lambda_35: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1261884306,
        false, `ComposableSingletons$ComprasScreenKt$29`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1414710949,
        false, `ComposableSingletons$ComprasScreenKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2058000787,
        false, `ComposableSingletons$ComprasScreenKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1695924888,
        false, `ComposableSingletons$ComprasScreenKt$32`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(444908225,
        false, `ComposableSingletons$ComprasScreenKt$33`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1529586508,
        false, `ComposableSingletons$ComprasScreenKt$35`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-357701498,
        false, `ComposableSingletons$ComprasScreenKt$36`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1801169252,
        false, `ComposableSingletons$ComprasScreenKt$37`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(228264899,
        false, `ComposableSingletons$ComprasScreenKt$38`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(652008332,
        false, `ComposableSingletons$ComprasScreenKt$39`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(-778165949,
        false, `ComposableSingletons$ComprasScreenKt$40`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-663994656,
        false, `ComposableSingletons$ComprasScreenKt$41`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Second LazyItemScope entry. Its key must differ from the one above, even though both have
     * the same type. Two equal keys in one object would give both lambdas the same composition
     * group.
     */
    internal val lambda_47: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1350105623,
        false, `ComposableSingletons$ComprasScreenKt$42`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
}
