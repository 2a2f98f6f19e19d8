package com.quameto.feature.contabilidad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameto.core.common.usd
import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { transform(getJSONObject(it)) }

private fun newDraft() = CajaDraft(transactionCode = "", manualDate = LocalDate.now().toString())

/** The branch's petty cash: its state, opening and closing, movements with totals, and new movements. */
@Composable
fun CajaChicaScreen(repository: FenixRepository, session: CajaSession) {
    val scope = rememberCoroutineScope()
    var branchId by remember { mutableStateOf(session.userBranchId) }
    var branches by remember { mutableStateOf<List<CajaBranch>>(emptyList()) }
    var header by remember { mutableStateOf(CajaHeader()) }
    var movements by remember { mutableStateOf<List<CajaMovement>>(emptyList()) }
    var employees by remember { mutableStateOf<List<CajaEmployee>>(emptyList()) }
    var draft by remember { mutableStateOf(newDraft()) }
    var type by remember { mutableStateOf(CajaMovementType.INGRESO) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        val result = repository.getJson("/api/contabilidad/caja", mapOf("sucursal_id" to branchId?.toString().orEmpty()))
        if (result is FenixCallResult.Failure) {
            error = result.message
            return
        }
        val json = (result as FenixCallResult.Success).response.jsonObject ?: JSONObject()
        header = json.optJSONObject("caja")?.let {
            CajaHeader(it.getLong("caja_id"), it.optString("estado"), it.optString("apertura"), it.optString("cierre"), it.optBoolean("ajustada"))
        } ?: CajaHeader()
        movements = json.optJSONArray("movimientos").mapObjects {
            fun id(name: String) = it.optLong(name).takeIf { value -> value > 0 }
            CajaMovement(
                it.getLong("id"), id("caja_id"), it.optString("fecha"), it.optString("tipo"), it.optString("fuente"), it.optString("estado"),
                it.optString("concepto"), it.optString("referencia"), it.optString("codigo"), it.optDouble("monto"), id("cuenta_debe_id"),
                id("cuenta_haber_id"), id("tercero_id"), id("empleado_id"), id("sucursal_id"), it.optString("observacion"),
            )
        }
    }

    fun post(path: String, body: JSONObject) {
        loading = true
        error = null
        success = null
        scope.launch {
            when (val result = repository.postJson(path, body.put("sucursal_id", branchId))) {
                is FenixCallResult.Success -> {
                    success = result.response.message
                    draft = newDraft()
                }
                is FenixCallResult.Failure -> error = result.message
            }
            reload()
            loading = false
        }
    }

    LaunchedEffect(branchId) {
        if (session.isAdmin && branches.isEmpty()) {
            (repository.getJson("/api/contabilidad/sucursales") as? FenixCallResult.Success)?.let { result ->
                branches = result.response.jsonObject?.optJSONArray("sucursales").mapObjects { CajaBranch(it.getLong("id"), it.optString("nombre")) }
            }
        }
        (repository.getJson("/api/contabilidad/empleados", mapOf("sucursal_id" to branchId?.toString().orEmpty())) as? FenixCallResult.Success)?.let { result ->
            employees = result.response.jsonObject?.optJSONArray("empleados").mapObjects { CajaEmployee(it.getLong("id"), it.optString("nombre")) }
        }
        reload()
    }

    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            val open = header.estado == "ABIERTA"
            FenixCard(title = "Caja chica · ${header.estado}", subtitle = branches.firstOrNull { it.id == branchId }?.name ?: session.branchName) {
                // Only an administrator works on another branch's cash box.
                if (session.isAdmin) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        branches.forEach { branch -> FilterChip(selected = branch.id == branchId, onClick = { branchId = branch.id }, label = { Text(branch.name) }) }
                    }
                }
                if (header.apertura.isNotBlank()) Text("Apertura: ${header.apertura}")
                if (header.cierre.isNotBlank()) Text("Cierre: ${header.cierre}")
                if (header.ajustada) Text("Caja ajustada")
                LoadingButton(if (open) "Cerrar caja" else "Abrir caja", loading, Modifier.fillMaxWidth()) {
                    post(if (open) "/api/contabilidad/caja/cerrar" else "/api/contabilidad/caja/abrir", JSONObject())
                }
                ErrorText(error)
                success?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            }
        }
        item {
            CajaMovementForm(
                draft = draft,
                onDraftChange = { draft = it },
                type = type,
                onTypeChange = { type = it },
                employees = employees,
                repository = repository,
                saving = loading,
                onSubmit = {
                    val message = validateCajaDraft(draft, header)
                    if (message != null) {
                        error = message
                        success = null
                    } else {
                        post("/api/contabilidad/caja/movimientos", cajaMovementPayload(draft, type))
                    }
                },
            )
        }
        item {
            val totals = CajaMovementType.entries.associateWith { t -> movements.filter { it.tipo == t.apiValue }.sumOf { it.monto } }
            FenixCard(title = "Movimientos (${movements.size})", subtitle = "Totales por tipo.") {
                totals.forEach { (t, total) -> AmountRow(t.label, total) }
                AmountRow("Saldo", totals.getValue(CajaMovementType.INGRESO) - totals.getValue(CajaMovementType.EGRESO), strong = true)
            }
        }
        items(movements, key = { it.id }) { movement ->
            FenixCard(title = "${movement.tipo} · ${usd(movement.monto)}", subtitle = "${movement.fecha} · ${movement.codigo}") {
                Text(movement.concepto)
                if (movement.referencia.isNotBlank()) Text("Ref.: ${movement.referencia}")
            }
        }
    }
}

/** The first reason a movement can't be registered, or null. */
internal fun validateCajaDraft(draft: CajaDraft, header: CajaHeader): String? {
    val amount = draft.amount.trim().replace(',', '.')
    return when {
        header.estado != "ABIERTA" -> "La caja está cerrada. Ábrala antes de registrar movimientos."
        amount.isBlank() -> "Ingrese el monto."
        (amount.toDoubleOrNull() ?: 0.0) <= 0.0 -> "El monto debe ser un número mayor a 0."
        draft.counterAccount == null -> "Seleccione la contracuenta."
        else -> null
    }
}

internal fun cajaMovementPayload(draft: CajaDraft, type: CajaMovementType): JSONObject = JSONObject()
    .put("tipo", type.apiValue)
    .put("codigo", draft.transactionCode.trim())
    .put("fecha", draft.manualDate.trim())
    .put("empleado_id", draft.employee?.id ?: JSONObject.NULL)
    .put("tercero_id", draft.thirdParty?.id ?: JSONObject.NULL)
    .put("cuenta_id", draft.counterAccount?.id)
    .put("monto", draft.amount.trim().replace(',', '.').toDouble())
    .put("concepto", draft.concept.trim())
    .put("referencia", draft.reference.trim())
    .put("observacion", draft.observation.trim())

/** An INGRESO or EGRESO of the cash box, with its employee, third party and counter-account. */
@Composable
internal fun CajaMovementForm(
    draft: CajaDraft,
    onDraftChange: (CajaDraft) -> Unit,
    type: CajaMovementType,
    onTypeChange: (CajaMovementType) -> Unit,
    employees: List<CajaEmployee>,
    repository: FenixRepository,
    saving: Boolean,
    onSubmit: () -> Unit,
) {
    val employeeMenuOpen = remember { mutableStateOf(false) }
    var thirdParties by remember { mutableStateOf<List<CajaThirdParty>>(emptyList()) }
    var accounts by remember { mutableStateOf<List<CajaAccount>>(emptyList()) }

    LaunchedEffect(draft.thirdPartyQuery, draft.thirdParty) {
        thirdParties = emptyList()
        if (draft.thirdParty != null || draft.thirdPartyQuery.trim().length < 2) return@LaunchedEffect
        delay(250)
        (repository.getJson("/api/contabilidad/terceros", mapOf("q" to draft.thirdPartyQuery.trim())) as? FenixCallResult.Success)?.let { result ->
            thirdParties = result.response.jsonObject?.optJSONArray("terceros").mapObjects { CajaThirdParty(it.getLong("id"), it.optString("nombre"), it.optString("tipo")) }
        }
    }
    LaunchedEffect(draft.accountQuery, draft.counterAccount) {
        accounts = emptyList()
        if (draft.counterAccount != null || draft.accountQuery.trim().length < 2) return@LaunchedEffect
        delay(250)
        (repository.getJson("/api/contabilidad/cuentas", mapOf("q" to draft.accountQuery.trim())) as? FenixCallResult.Success)?.let { result ->
            accounts = result.response.jsonObject?.optJSONArray("cuentas").mapObjects {
                CajaAccount(it.getLong("id"), it.optString("codigo"), it.optString("nombre"), it.optString("grupo"), it.optString("subgrupo"))
            }
        }
    }

    FenixCard(title = "Nuevo movimiento", subtitle = "Ingreso o egreso de la caja chica.") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CajaMovementType.entries.forEach { t -> FilterChip(selected = t == type, onClick = { onTypeChange(t) }, label = { Text(t.label) }) }
        }
        OutlinedTextField(draft.transactionCode, { onDraftChange(draft.copy(transactionCode = it)) }, label = { Text("Código de transacción") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.manualDate, { onDraftChange(draft.copy(manualDate = it)) }, label = { Text("Fecha") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Box {
            OutlinedButton(onClick = { employeeMenuOpen.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Empleado: ${draft.employee?.name ?: "Ninguno"}") }
            DropdownMenu(expanded = employeeMenuOpen.value, onDismissRequest = { employeeMenuOpen.value = false }) {
                EmployeeMenuItems(onDraftChange, draft, employeeMenuOpen, employees)(this)
            }
        }
        OutlinedTextField(
            value = draft.thirdPartyQuery,
            onValueChange = { onDraftChange(draft.copy(thirdPartyQuery = it, thirdParty = null)) },
            label = { Text("Tercero") },
            singleLine = true,
            trailingIcon = { ClearThirdPartyButton(draft, onDraftChange)() },
            modifier = Modifier.fillMaxWidth(),
        )
        thirdParties.forEach { party ->
            TextButton(onClick = { onDraftChange(draft.copy(thirdParty = party, thirdPartyQuery = party.name)) }) { Text("${party.name} · ${party.type}") }
        }
        OutlinedTextField(
            value = draft.accountQuery,
            onValueChange = { onDraftChange(draft.copy(accountQuery = it, counterAccount = null)) },
            label = { Text("Contracuenta") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        accounts.forEach { account ->
            TextButton(onClick = { onDraftChange(draft.copy(counterAccount = account, accountQuery = account.label)) }) { Text(account.label) }
        }
        OutlinedTextField(draft.amount, { onDraftChange(draft.copy(amount = it)) }, label = { Text("Monto") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.concept, { onDraftChange(draft.copy(concept = it)) }, label = { Text("Concepto") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.reference, { onDraftChange(draft.copy(reference = it)) }, label = { Text("Referencia") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.observation, { onDraftChange(draft.copy(observation = it)) }, label = { Text("Observación") }, modifier = Modifier.fillMaxWidth())
        LoadingButton("Registrar movimiento", saving, Modifier.fillMaxWidth(), onClick = onSubmit)
    }
}
