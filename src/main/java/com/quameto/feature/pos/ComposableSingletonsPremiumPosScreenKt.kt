package com.quameto.feature.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of the premium POS screen, created once and shared.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$PremiumPosScreenKt` {
    /**
     * The first argument is the group key the Composer uses to find this lambda's slot. It must
     * stay unique within the object and stable between builds, or recomposition loses remembered
     * state. false marks the lambda as untracked, so its body must not capture values that change.
     */
    internal var lambda_1: Function3<LazyItemScope, Composer?, Int, Unit> =
        composableLambdaInstance(1935477008, false, PremiumPosScreenLambda1) as Function3<LazyItemScope, Composer?, Int, Unit>

    /**
     * Field numbers do not follow the suffixes of the lambda objects: lambda_2 wraps
     * PremiumPosScreenLambda12, and lambda_10 through lambda_20 wrap the suffixes 2 through 13 out
     * of sequence. Match by the wrapped object, not by the number.
     */
    internal var lambda_2: Function3<LazyItemScope, Composer?, Int, Unit> =
        composableLambdaInstance(905809288, false, PremiumPosScreenLambda12) as Function3<LazyItemScope, Composer?, Int, Unit>

    /**
     * Function2 types take only Composer and the changed-flags Int, so the wrapped block must have
     * no receiver scope. The unchecked cast fails only when the lambda is invoked, not here.
     */
    internal var lambda_3: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(773279545, false, PremiumPosScreenLambda14) as Function2<Composer?, Int, Unit>

    /**
     * RowScope receivers are meant for content placed inside a Row. Passing one where an item
     * scope is expected breaks at the call site, not at this cast.
     */
    internal var lambda_4: Function3<RowScope, Composer?, Int, Unit> =
        composableLambdaInstance(913848970, false, PremiumPosScreenLambda15) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_5: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(228224996, false, PremiumPosScreenLambda16) as Function2<Composer?, Int, Unit>

    internal var lambda_6: Function3<RowScope, Composer?, Int, Unit> =
        composableLambdaInstance(1306754988, false, PremiumPosScreenLambda17) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_7: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1967457169, false, PremiumPosScreenLambda18) as Function2<Composer?, Int, Unit>

    internal var lambda_8: Function3<RowScope, Composer?, Int, Unit> =
        composableLambdaInstance(930335045, false, PremiumPosScreenLambda19) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_9: Function3<RowScope, Composer?, Int, Unit> =
        composableLambdaInstance(-140311762, false, PremiumPosScreenLambda20) as Function3<RowScope, Composer?, Int, Unit>

    /**
     * Because these are vars, reassigning one replaces it for every caller that shares this
     * instance.
     */
    internal var lambda_10: Function3<RowScope, Composer?, Int, Unit> =
        composableLambdaInstance(548095203, false, PremiumPosScreenLambda2) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_11: Function3<RowScope, Composer?, Int, Unit> =
        composableLambdaInstance(-1693892788, false, PremiumPosScreenLambda3) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_12: Function3<RowScope, Composer?, Int, Unit> =
        composableLambdaInstance(2081129813, false, PremiumPosScreenLambda4) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_13: Function3<RowScope, Composer?, Int, Unit> =
        composableLambdaInstance(1380605156, false, PremiumPosScreenLambda5) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_14: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1863612777, false, PremiumPosScreenLambda6) as Function2<Composer?, Int, Unit>

    internal var lambda_15: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1081430010, false, PremiumPosScreenLambda7) as Function2<Composer?, Int, Unit>

    internal var lambda_16: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1651156239, false, PremiumPosScreenLambda8) as Function2<Composer?, Int, Unit>

    internal var lambda_17: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(821576128, false, PremiumPosScreenLambda9) as Function2<Composer?, Int, Unit>

    internal var lambda_18: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1939588629, false, PremiumPosScreenLambda10) as Function2<Composer?, Int, Unit>

    internal var lambda_19: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1178707640, false, PremiumPosScreenLambda11) as Function2<Composer?, Int, Unit>

    internal var lambda_20: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-558279095, false, PremiumPosScreenLambda13) as Function2<Composer?, Int, Unit>
}
