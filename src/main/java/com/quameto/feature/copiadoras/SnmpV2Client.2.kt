package com.quameto.feature.copiadoras

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

object SnmpV2Client {
    private const val BASE = ""

    const val OID_SYS_DESCR = ""
    const val OID_SYS_NAME = ""

    const val OID_PRINTER_TOTAL = ""

    const val OID_RICOH_MACHINE_TOTAL = ""

    const val OID_RICOH_COPY_FULL_COLOR = ""
    const val OID_RICOH_COPY_TWO_COLOR = ""
    const val OID_RICOH_COPY_BW = ""
    const val OID_RICOH_COPY_TOTAL = ""
    const val OID_RICOH_PRINT_FULL_COLOR = ""
    const val OID_RICOH_PRINT_TWO_COLOR = ""
    const val OID_RICOH_PRINT_BW = ""
    const val OID_RICOH_PRINT_TOTAL = ""
    const val OID_RICOH_SERIAL = ""

    const val OID_EPSON_BW = ""
    const val OID_EPSON_COLOR = ""
    const val OID_EPSON_MODEL = ""
    const val OID_EPSON_SERIAL = ""

    const val OID_EPSON_L4260_BORDERLESS_COLOR = ""
    const val OID_EPSON_L4260_BLANK = ""

    data class Value(val oid: String, val tag: Int, val raw: ByteArray) {
        fun asLong(): Long? = when (tag) {
            0x02, 0x41, 0x42, 0x43, 0x46 -> decodeUnsigned(raw)
            else -> null
        }

        fun asText(): String? = when (tag) {
            // OCTET STRING: se recortan espacios, caracteres de control y NUL de relleno.
            0x04 -> String(raw, Charset.forName("ISO-8859-1")).trim { it <= ' ' || it == '\u0000' }
            0x06 -> decodeOid(raw)
            else -> null
        }
    }

    suspend fun get(
        host: String,
        oids: List<String>,
        community: String = "public",
        timeoutMs: Int = 900,
    ): Map<String, Value> =
        withContext(Dispatchers.IO, SnmpV2ClientGetClosure2(oids, community, host, timeoutMs))

    suspend fun discoverRicoh(timeoutMs: Int = 260, maxParallel: Int = 24): List<DiscoveredRicoh> {
        val local = localIpv4() ?: return emptyList()
        val parts = local.hostAddress?.split(*charArrayOf()) ?: return emptyList()
        if (parts.size != 4) return emptyList()
        val prefix = parts.take(3).joinToString(".")
        val self = local.hostAddress
        val semaphore = Semaphore(maxParallel)

        return coroutineScope(SnmpV2ClientDiscoverRicohClosure2(prefix, self, semaphore, timeoutMs))
    }

    suspend fun readRicohCounters(ip: String): RicohCounterReading {
        val oids = listOf(
            OID_SYS_DESCR,
            OID_SYS_NAME,
            OID_RICOH_SERIAL,
            OID_RICOH_COPY_FULL_COLOR,
            OID_RICOH_COPY_TWO_COLOR,
            OID_RICOH_COPY_BW,
            OID_RICOH_COPY_TOTAL,
            OID_RICOH_PRINT_FULL_COLOR,
            OID_RICOH_PRINT_TWO_COLOR,
            OID_RICOH_PRINT_BW,
            OID_RICOH_PRINT_TOTAL,
            OID_RICOH_MACHINE_TOTAL,
        )
        val values = get(ip, oids, timeoutMs = 1500)

        fun num(oid: String): Long = values[oid]?.asLong() ?: 0L

        val copyColor = num(OID_RICOH_COPY_FULL_COLOR) +
            num(OID_RICOH_COPY_TWO_COLOR)
        val printColor = num(OID_RICOH_PRINT_FULL_COLOR) +
            num(OID_RICOH_PRINT_TWO_COLOR)
        return RicohCounterReading(
            ip,
            values[OID_SYS_DESCR]?.asText().orEmpty(),
            values[OID_SYS_NAME]?.asText().orEmpty(),
            values[OID_RICOH_SERIAL]?.asText(),
            num(OID_RICOH_MACHINE_TOTAL),
            num(OID_RICOH_COPY_TOTAL),
            num(OID_RICOH_COPY_BW),
            copyColor,
            num(OID_RICOH_PRINT_TOTAL),
            num(OID_RICOH_PRINT_BW),
            printColor,
        )
    }

    suspend fun discoverEpson(
        connectTimeoutMs: Int = 120,
        snmpTimeoutMs: Int = 900,
        maxParallel: Int = 32,
    ): List<DiscoveredPrinter> {
        val local = localIpv4() ?: return emptyList()
        val parts = local.hostAddress?.split(*charArrayOf()) ?: return emptyList()
        if (parts.size != 4) return emptyList()
        val prefix = parts.take(3).joinToString(".")
        val self = local.hostAddress
        val semaphore = Semaphore(maxParallel)

        return coroutineScope(
            SnmpV2ClientDiscoverEpsonClosure2(prefix, self, semaphore, connectTimeoutMs, snmpTimeoutMs)
        )
    }

    suspend fun discoverPrinters(timeoutMs: Int = 260, maxParallel: Int = 24): List<DiscoveredPrinter> {
        val local = localIpv4() ?: return emptyList()
        val parts = local.hostAddress?.split(*charArrayOf()) ?: return emptyList()
        if (parts.size != 4) return emptyList()
        val prefix = parts.take(3).joinToString(".")
        val self = local.hostAddress
        val semaphore = Semaphore(maxParallel)

        return coroutineScope(SnmpV2ClientDiscoverPrintersClosure2(prefix, self, semaphore, timeoutMs))
    }

    suspend fun readEpsonCounters(ip: String): PrinterCounterReading {
        val base = get(
            ip,
            listOf(OID_SYS_DESCR, OID_SYS_NAME, OID_EPSON_MODEL, OID_EPSON_SERIAL, OID_EPSON_BW, OID_EPSON_COLOR, OID_PRINTER_TOTAL),
            timeoutMs = 1500
        )

        fun num(oid: String): Long = base[oid]?.asLong() ?: 0L

        val model = base[OID_EPSON_MODEL]?.asText().orEmpty().ifBlank { base[OID_SYS_NAME]?.asText().orEmpty() }
        val sysDescr = base[OID_SYS_DESCR]?.asText().orEmpty()
        val blanco = num(OID_EPSON_BW)
        val colorRaw = num(OID_EPSON_COLOR)
        val totalRaw = num(OID_PRINTER_TOTAL)
        val isL4260 = model.contains("", ignoreCase = true) ||
            sysDescr.contains("", ignoreCase = true)
        val l4260 = if (isL4260) {
            get(
                ip,
                listOf(OID_EPSON_L4260_BORDERLESS_COLOR, OID_EPSON_L4260_BLANK),
                timeoutMs = 1500,
            )
        } else {
            emptyMap()
        }
        val borderlessColor = if (isL4260) {
            l4260[OID_EPSON_L4260_BORDERLESS_COLOR]?.asLong()
                ?: error(
                    "EPSON L4260: no se pudo leer Borderless Color; cierre bloqueado " +
                        "para evitar un cobro incorrecto."
                )
        } else {
            0L
        }
        val hojasEnBlanco = if (isL4260) {
            l4260[OID_EPSON_L4260_BLANK]?.asLong() ?: 0L
        } else {
            0L
        }
        val colorContable = (colorRaw - borderlessColor).coerceAtLeast(0L)
        val totalMecanico = if (isL4260 && totalRaw > 0L) totalRaw + hojasEnBlanco else totalRaw
        return PrinterCounterReading(
            ip = ip,
            vendor = "EPSON",
            model = model,
            sysDescr = sysDescr,
            serialNumber = base[OID_EPSON_SERIAL]?.asText(),
            counters = CounterSnapshot(
                blancoNegro = blanco,
                colorAlto = colorContable,
                totalMecanico = totalMecanico,
            ),
            validation = totalRaw > 0 &&
                colorRaw >= borderlessColor &&
                totalRaw == blanco + colorRaw,
        )
    }

    // Primera IPv4 privada de una interfaz activa que no sea loopback.
    private fun localIpv4(): Inet4Address? =
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .sortedWith(SnmpV2ClientLocalIpv4InlinedSortedByClosure())
            .asSequence()
            .flatMap { Collections.list(it.inetAddresses).asSequence() }
            .filter(SnmpV2ClientLocalIpv4InlinedFilterIsInstanceClosure)
            .firstOrNull { it.isSiteLocalAddress && !it.isLoopbackAddress } as Inet4Address?

    internal fun buildGetRequest(oids: List<String>, community: String): ByteArray {
        val varBinds = oids.fold(ByteArray(0)) { acc, oid ->
            acc + tlv(0x30, tlv(0x06, encodeOid(oid)) + tlv(0x05, ByteArray(0)))
        }
        val pdu = tlv(
            0xA0,
            tlv(0x02, encodeInteger(requestId.incrementAndGet().toLong())) +
                tlv(0x02, byteArrayOf(0)) +
                tlv(0x02, byteArrayOf(0)) +
                tlv(0x30, varBinds),
        )
        val message = tlv(
            0x30,
            tlv(0x02, byteArrayOf(1)) + tlv(0x04, community.toByteArray(Charsets.US_ASCII)) + pdu,
        )
        return message
    }

    internal fun parseResponse(bytes: ByteArray): Map<String, Value> {
        val root = BerReader(bytes).readExpected(0x30).reader()
        root.readExpected(0x02)
        root.readExpected(0x04)
        val pdu = root.readAny()
        require(pdu.tag == 0xA2) { "SNMP: respuesta no es Response-PDU (tag=${pdu.tag})" }
        val pduReader = pdu.reader()
        pduReader.readExpected(0x02)
        val errorStatus = decodeUnsigned(pduReader.readExpected(0x02).value)
        pduReader.readExpected(0x02)
        require(errorStatus == 0L) { "SNMP error-status=$errorStatus" }
        val varBinds = pduReader.readExpected(0x30).reader()
        val result = linkedMapOf<String, Value>()
        while (varBinds.hasRemaining()) {
            val varBind = varBinds.readExpected(0x30).reader()
            val oid = decodeOid(varBind.readExpected(0x06).value)
            val value = varBind.readAny()
            result[oid] = Value(oid, value.tag, value.value)
        }
        return result
    }

    private fun tlv(tag: Int, value: ByteArray): ByteArray =
        byteArrayOf(tag.toByte()) + encodeLength(value.size) + value

    private fun encodeLength(length: Int): ByteArray {
        if (length < 128) return byteArrayOf(length.toByte())
        val bytes = mutableListOf<Byte>()
        var value = length
        while (value > 0) {
            bytes.add(0, (value and 0xff).toByte())
            value = value ushr 8
        }
        return byteArrayOf((0x80 or bytes.size).toByte()) + bytes.toByteArray()
    }

    private fun encodeInteger(value: Long): ByteArray {
        if (value == 0L) return byteArrayOf(0)
        val bytes = mutableListOf<Byte>()
        var n = value
        while (n != 0L) {
            bytes.add(0, (n and 0xff).toByte())
            n = n ushr 8
        }
        if ((bytes.first().toInt() and 0x80) != 0) bytes.add(0, 0)
        return bytes.toByteArray()
    }

    private fun encodeOid(oid: String): ByteArray {
        val arcs = oid.trim(*charArrayOf()).split(*charArrayOf()).map { it.toLong() }
        require(arcs.size >= 2) { "OID inv\u00c3\u00a1lido: $oid" }
        val out = ByteArrayOutputStream()
        writeBase128(out, arcs[0] * 40 + arcs[1])
        arcs.drop(2).forEach { arc ->
            writeBase128(out, arc)
        }
        return out.toByteArray()
    }

    private fun writeBase128(out: ByteArrayOutputStream, value: Long) {
        var v = value
        val stack = mutableListOf<Int>()
        stack.add((v and 0x7f).toInt())
        v = v ushr 7
        while (v > 0) {
            stack.add(0, ((v and 0x7f) or 0x80).toInt())
            v = v ushr 7
        }
        stack.forEach(out::write)
    }

    private fun decodeOid(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        val arcs = mutableListOf<Long>()
        var value = 0L
        var first = true
        bytes.forEach { raw ->
            val byte = raw.toInt() and 0xff
            value = (value shl 7) or (byte and 0x7f).toLong()
            if ((byte and 0x80) == 0) {
                if (first) {
                    val second = when {
                        value < 40 -> 0L
                        value < 80 -> 1L
                        else -> 2L
                    }
                    arcs += second
                    arcs += value - second * 40
                    first = false
                } else {
                    arcs += value
                }
                value = 0L
            }
        }
        return arcs.joinToString(".")
    }

    private fun decodeUnsigned(bytes: ByteArray): Long =
        bytes.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }

    private data class Tlv(val tag: Int, val value: ByteArray) {
        fun reader() = BerReader(value)
    }

    private class BerReader(private val data: ByteArray) {
        private var pos = 0
        fun hasRemaining(): Boolean = pos < data.size

        fun readExpected(tag: Int): Tlv {
            val value = readAny()
            require(value.tag == tag) { "BER: esperaba tag " + tag + "" + value.tag }
            return value
        }

        fun readAny(): Tlv {
            require(pos < data.size) { "BER truncado" }
            val tag = data[pos++].toInt() and 0xff
            val length = readLength()
            require(length >= 0 && pos + length <= data.size) { "BER longitud inv\u00c3\u00a1lida" }
            val value = data.copyOfRange(pos, pos + length)
            pos += length
            return Tlv(tag, value)
        }

        private fun readLength(): Int {
            val first = data[pos++].toInt() and 0xff
            if ((first and 0x80) == 0) return first
            val count = first and 0x7f
            require(count in 1..4 && pos + count <= data.size) { "BER longitud extendida inv\u00c3\u00a1lida" }
            var value = 0
            repeat(count) {
                value = (value shl 8) or (data[pos++].toInt() and 0xff)
            }
            return value
        }
    }

    private val requestId = AtomicInteger(0x3600)
}
