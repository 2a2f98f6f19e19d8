/*
 * Reads printer and copier counters over SNMPv2c, using a hand-built BER codec over UDP, and scans
 * the local /24 network for devices. Every read goes through get, which runs SnmpGetRequest on the
 * IO dispatcher. buildGetRequest encodes the OIDs into one GetRequest datagram, and parseResponse
 * turns the reply into a map from dotted OID to a tagged Value. readRicohCounters and
 * readEpsonCounters combine those values into readings, and mostly treat a missing counter as
 * zero. The discovery functions take the /24 prefix from localIpv4 and pass it, with a Semaphore
 * of maxParallel permits, to a scan object run inside coroutineScope.
 */
package com.quameto.feature.copiadoras

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object SnmpV2Client {
    // RICOH-MIB ricohEngCounterValue: one row per engine counter; the row index of each counter
    // follows ricohEngCounterType and is model-specific (the indices below are the C4503 rows).
    private const val BASE = "1.3.6.1.4.1.367.3.2.1.2.19.5.1.9"

    const val OID_SYS_DESCR = "1.3.6.1.2.1.1.1.0" // SNMPv2-MIB sysDescr
    const val OID_SYS_NAME = "1.3.6.1.2.1.1.5.0" // SNMPv2-MIB sysName

    const val OID_PRINTER_TOTAL = "1.3.6.1.2.1.43.10.2.1.4.1.1" // Printer-MIB prtMarkerLifeCount

    const val OID_RICOH_MACHINE_TOTAL = "1.3.6.1.4.1.367.3.2.1.2.19.1.0" // RICOH-MIB ricohEngCounterTotal

    /**
     * Row suffixes are appended to BASE, so this is BASE followed by .23. readRicohCounters adds
     * the full-color and two-color rows into one color figure.
     */
    const val OID_RICOH_COPY_FULL_COLOR = "$BASE.23"
    const val OID_RICOH_COPY_TWO_COLOR = "$BASE.22"
    const val OID_RICOH_COPY_BW = "$BASE.21"
    const val OID_RICOH_COPY_TOTAL = "$BASE.20"
    const val OID_RICOH_PRINT_FULL_COLOR = "$BASE.26"
    const val OID_RICOH_PRINT_TWO_COLOR = "$BASE.25"
    const val OID_RICOH_PRINT_BW = "$BASE.24"
    const val OID_RICOH_PRINT_TOTAL = "$BASE.27"
    const val OID_RICOH_SERIAL = "1.3.6.1.4.1.367.3.2.1.2.1.4.0" // RICOH-MIB ricohSysSerialNumber

    // EPSON private MIB page counters (enterprise 1248); the rows are model-specific.
    const val OID_EPSON_BW = "1.3.6.1.4.1.1248.1.2.2.27.1.1.30.1.1"
    /**
     * On an L4260, readEpsonCounters subtracts the borderless row from this count before reporting
     * color.
     */
    const val OID_EPSON_COLOR = "1.3.6.1.4.1.1248.1.2.2.27.1.1.31.1.1"
    const val OID_EPSON_MODEL = "1.3.6.1.2.1.43.5.1.1.16.1" // Printer-MIB prtGeneralPrinterName
    const val OID_EPSON_SERIAL = "1.3.6.1.2.1.43.5.1.1.17.1" // Printer-MIB prtGeneralSerialNumber

    /**
     * These rows are queried only when the model name or sysDescr mentions L4260, in a second
     * request. The borderless row is mandatory there, while the blank row defaults to zero.
     */
    const val OID_EPSON_L4260_BORDERLESS_COLOR = "1.3.6.1.4.1.1248.1.2.2.27.1.1.33.1.1"
    const val OID_EPSON_L4260_BLANK = "1.3.6.1.4.1.1248.1.2.2.27.1.1.34.1.1"

    /**
     * Keeps the undecoded BER content of one varbind with its tag. asLong and asText each return
     * null when the tag does not fit, so any other tag reads as missing.
     */
    data class Value(val oid: String, val tag: Int, val raw: ByteArray) {
        fun asLong(): Long? = when (tag) {
            // INTEGER, Counter32, Gauge32, TimeTicks and Counter64 are all folded as big-endian
            // unsigned bytes.
            0x02, 0x41, 0x42, 0x43, 0x46 -> decodeUnsigned(raw)
            else -> null
        }

        fun asText(): String? = when (tag) {
            // OCTET STRING: se recortan espacios, caracteres de control y NUL de relleno.
            0x04 -> String(raw, Charset.forName("ISO-8859-1")).trim { it <= ' ' || it == '\u0000' }
            // An OBJECT IDENTIFIER value is returned in dotted form through decodeOid.
            0x06 -> decodeOid(raw)
            else -> null
        }
    }

    /**
     * The request runs on Dispatchers.IO because SnmpGetRequest blocks in DatagramSocket.receive.
     * A timeout, an unknown host or a malformed reply arrives as an exception, not as an empty
     * map; RicohSubnetScan catches it per host.
     */
    suspend fun get(
        host: String,
        oids: List<String>,
        community: String = "public",
        timeoutMs: Int = 900,
    ): Map<String, Value> =
        withContext(Dispatchers.IO, SnmpGetRequest(oids, community, host, timeoutMs))

    /**
     * Returns an empty list when no private IPv4 address is found or it does not split into four
     * octets.
     */
    suspend fun discoverRicoh(timeoutMs: Int = 260, maxParallel: Int = 24): List<DiscoveredRicoh> {
        val local = localIpv4() ?: return emptyList()
        val parts = local.hostAddress?.split('.') ?: return emptyList()
        if (parts.size != 4) return emptyList()
        val prefix = parts.take(3).joinToString(".")
        // Passed on so the sweep can skip this device's own address.
        val self = local.hostAddress
        // Each call creates its own semaphore, so maxParallel limits queries within one discovery
        // run only.
        val semaphore = Semaphore(maxParallel)

        // coroutineScope returns only after every host coroutine has finished.
        return coroutineScope(RicohSubnetScan(prefix, self, semaphore, timeoutMs))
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
        // All twelve varbinds go in one datagram with a 1500 ms timeout. Any failure throws, so no
        // partial reading is returned.
        val values = get(ip, oids, timeoutMs = 1500)

        // A missing OID or a non-numeric value counts as 0, so an unsupported row reads as zero.
        fun num(oid: String): Long = values[oid]?.asLong() ?: 0L

        // For example, 1200 full-color plus 300 two-color gives a copy color count of 1500.
        val copyColor = num(OID_RICOH_COPY_FULL_COLOR) +
            num(OID_RICOH_COPY_TWO_COLOR)
        val printColor = num(OID_RICOH_PRINT_FULL_COLOR) +
            num(OID_RICOH_PRINT_TWO_COLOR)
        // The arguments are positional, so their order must match the RicohCounterReading
        // constructor. The serial stays null when absent, while sysDescr and sysName fall back to
        // empty strings.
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

    /**
     * Same prefix derivation as discoverRicoh, with separate connect and SNMP timeouts handed to
     * EpsonSubnetScan.
     */
    suspend fun discoverEpson(
        connectTimeoutMs: Int = 120,
        snmpTimeoutMs: Int = 900,
        maxParallel: Int = 32,
    ): List<DiscoveredPrinter> {
        val local = localIpv4() ?: return emptyList()
        val parts = local.hostAddress?.split('.') ?: return emptyList()
        if (parts.size != 4) return emptyList()
        val prefix = parts.take(3).joinToString(".")
        val self = local.hostAddress
        val semaphore = Semaphore(maxParallel)

        return coroutineScope(
            EpsonSubnetScan(prefix, self, semaphore, connectTimeoutMs, snmpTimeoutMs)
        )
    }

    /**
     * Same prefix derivation and per-call semaphore as discoverRicoh, with the sweep handed to
     * PrinterSubnetScan.
     */
    suspend fun discoverPrinters(timeoutMs: Int = 260, maxParallel: Int = 24): List<DiscoveredPrinter> {
        val local = localIpv4() ?: return emptyList()
        val parts = local.hostAddress?.split('.') ?: return emptyList()
        if (parts.size != 4) return emptyList()
        val prefix = parts.take(3).joinToString(".")
        val self = local.hostAddress
        val semaphore = Semaphore(maxParallel)

        return coroutineScope(PrinterSubnetScan(prefix, self, semaphore, timeoutMs))
    }

    suspend fun readEpsonCounters(ip: String): PrinterCounterReading {
        // The first GET reads identity, the two private page counters and the Printer-MIB total in
        // one datagram.
        val base = get(
            ip,
            listOf(OID_SYS_DESCR, OID_SYS_NAME, OID_EPSON_MODEL, OID_EPSON_SERIAL, OID_EPSON_BW, OID_EPSON_COLOR, OID_PRINTER_TOTAL),
            timeoutMs = 1500
        )

        fun num(oid: String): Long = base[oid]?.asLong() ?: 0L

        // The Printer-MIB printer name wins. If it is blank or missing, sysName is used instead.
        val model = base[OID_EPSON_MODEL]?.asText().orEmpty().ifBlank { base[OID_SYS_NAME]?.asText().orEmpty() }
        val sysDescr = base[OID_SYS_DESCR]?.asText().orEmpty()
        val blanco = num(OID_EPSON_BW)
        val colorRaw = num(OID_EPSON_COLOR)
        val totalRaw = num(OID_PRINTER_TOTAL)
        // The L4260 check is a case-insensitive substring match on either the model or sysDescr.
        val isL4260 = model.contains("L4260", ignoreCase = true) ||
            sysDescr.contains("L4260", ignoreCase = true)
        // The second request is sent only for an L4260. A failure in it propagates just like a
        // failure in the first request.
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
            // A missing borderless value throws instead of defaulting to zero, so no reading is
            // produced. The message says the closing is blocked to avoid an incorrect charge.
            l4260[OID_EPSON_L4260_BORDERLESS_COLOR]?.asLong()
                ?: error(
                    "EPSON L4260: no se pudo leer Borderless Color; cierre bloqueado " +
                        "para evitar un cobro incorrecto."
                )
        } else {
            0L
        }
        val hojasEnBlanco = if (isL4260) {
            // Unlike borderless color, blank sheets default to 0 when they cannot be read.
            l4260[OID_EPSON_L4260_BLANK]?.asLong() ?: 0L
        } else {
            0L
        }
        // Borderless prints are taken out of the billable color count, with a floor of zero: color
        // 1000 with borderless 1200 gives 0, not -200.
        val colorContable = (colorRaw - borderlessColor).coerceAtLeast(0L)
        // Blank sheets are added only on an L4260 and only when a total was read. A total of 5000
        // with 30 blanks gives 5030, while a total of 0 stays 0.
        val totalMecanico = if (isL4260 && totalRaw > 0L) totalRaw + hojasEnBlanco else totalRaw
        // internallyConsistent checks the raw counters, not the adjusted ones. Black 700, color
        // 300 and total 1000 pass; the check fails when the total is 0 or borderless exceeds
        // color.
        return PrinterCounterReading(
            ip = ip,
            manufacturer = "EPSON",
            model = model,
            description = sysDescr,
            serial = base[OID_EPSON_SERIAL]?.asText(),
            snapshot = CounterSnapshot(
                copiaBn = blanco,
                copiaColor = colorContable,
                totalMaquina = totalMecanico,
            ),
            internallyConsistent = totalRaw > 0 &&
                colorRaw >= borderlessColor &&
                totalRaw == blanco + colorRaw,
        )
    }

    // Primera IPv4 privada de una interfaz activa que no sea loopback.
    private fun localIpv4(): Inet4Address? =
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .sortedWith(InterfacePreference())
            .asSequence()
            .flatMap { Collections.list(it.inetAddresses).asSequence() }
            .filter(IsIpv4Address)
            .firstOrNull { it.isSiteLocalAddress && !it.isLoopbackAddress } as Inet4Address?

    internal fun buildGetRequest(oids: List<String>, community: String): ByteArray {
        // Each varbind is a SEQUENCE holding the encoded OID and a NULL, the empty value a
        // GetRequest carries.
        val varBinds = oids.fold(ByteArray(0)) { acc, oid ->
            acc + tlv(0x30, tlv(0x06, encodeOid(oid)) + tlv(0x05, ByteArray(0)))
        }
        // GetRequest-PDU (0xA0): a new request-id from the shared counter, error-status and
        // error-index both 0, then the varbind list.
        val pdu = tlv(
            0xA0,
            tlv(0x02, encodeInteger(requestId.incrementAndGet().toLong())) +
                tlv(0x02, byteArrayOf(0)) +
                tlv(0x02, byteArrayOf(0)) +
                tlv(0x30, varBinds),
        )
        // The outer SEQUENCE holds version 1, which identifies SNMPv2c, then the community as
        // ASCII bytes, then the PDU.
        val message = tlv(
            0x30,
            tlv(0x02, byteArrayOf(1)) + tlv(0x04, community.toByteArray(Charsets.US_ASCII)) + pdu,
        )
        return message
    }

    /**
     * Reads the message strictly in order, so any tag out of place throws IllegalArgumentException
     * from BerReader.
     */
    internal fun parseResponse(bytes: ByteArray): Map<String, Value> {
        val root = BerReader(bytes).readExpected(0x30).reader()
        // Version and community are read only to move past them; their values are not compared.
        root.readExpected(0x02)
        root.readExpected(0x04)
        val pdu = root.readAny()
        require(pdu.tag == 0xA2) { "SNMP: respuesta no es Response-PDU (tag=${pdu.tag})" }
        val pduReader = pdu.reader()
        pduReader.readExpected(0x02)
        // error-status is read before error-index but checked after it. A non-zero status discards
        // the whole reply, including any usable varbinds.
        val errorStatus = decodeUnsigned(pduReader.readExpected(0x02).value)
        pduReader.readExpected(0x02)
        require(errorStatus == 0L) { "SNMP error-status=$errorStatus" }
        val varBinds = pduReader.readExpected(0x30).reader()
        val result = linkedMapOf<String, Value>()
        // The map keeps the reply's order, and a repeated OID keeps its last value.
        while (varBinds.hasRemaining()) {
            val varBind = varBinds.readExpected(0x30).reader()
            // Keys are the reply's decoded OIDs without a leading dot, matching the constant
            // strings callers look up.
            val oid = decodeOid(varBind.readExpected(0x06).value)
            val value = varBind.readAny()
            result[oid] = Value(oid, value.tag, value.value)
        }
        return result
    }

    /**
     * Tags are written as a single byte, which is enough for every tag this encoder uses.
     */
    private fun tlv(tag: Int, value: ByteArray): ByteArray =
        byteArrayOf(tag.toByte()) + encodeLength(value.size) + value

    private fun encodeLength(length: Int): ByteArray {
        // Lengths below 128 use the short form. For example, 300 = 0x012C is encoded as 0x82 0x01
        // 0x2C, where the first byte gives the count of length bytes.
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
        // A leading 0 keeps a value with its top bit set positive: 128 is encoded as 0x00 0x80.
        if ((bytes.first().toInt() and 0x80) != 0) bytes.add(0, 0)
        return bytes.toByteArray()
    }

    private fun encodeOid(oid: String): ByteArray {
        // Surrounding dots are trimmed. Each arc must parse as a Long, otherwise toLong throws.
        val arcs = oid.trim('.').split('.').map { it.toLong() }
        require(arcs.size >= 2) { "OID inválido: $oid" }
        val out = ByteArrayOutputStream()
        // The first two arcs share one subidentifier, arc0 * 40 + arc1, so the prefix 1.3 becomes
        // 43.
        writeBase128(out, arcs[0] * 40 + arcs[1])
        arcs.drop(2).forEach { arc ->
            writeBase128(out, arc)
        }
        return out.toByteArray()
    }

    /**
     * Writes the lowest 7 bits last without the continuation bit, and each higher group before it
     * with 0x80 set: 367 becomes 0x82 0x6F, and 0 becomes a single 0x00.
     */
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

    /**
     * Inverse of encodeOid. An empty value yields an empty string.
     */
    private fun decodeOid(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        val arcs = mutableListOf<Long>()
        var value = 0L
        var first = true
        bytes.forEach { raw ->
            val byte = raw.toInt() and 0xff
            // Collects 7 bits per byte until a byte without the high bit closes the subidentifier.
            value = (value shl 7) or (byte and 0x7f).toLong()
            if ((byte and 0x80) == 0) {
                if (first) {
                    // The first subidentifier expands to two arcs: 43 is below 80, so it gives 1
                    // and 3. Values of 80 or more give 2, followed by the remainder.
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

    /**
     * Folds the bytes big-endian, so 0x01 0x00 gives 256.
     */
    private fun decodeUnsigned(bytes: ByteArray): Long =
        bytes.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }

    /**
     * Holds a copied slice of the input, so reader() can parse a nested construct on its own
     * cursor.
     */
    private data class Tlv(val tag: Int, val value: ByteArray) {
        fun reader() = BerReader(value)
    }

    /**
     * A sequential cursor: each read advances pos and checks the declared length against the end
     * of data.
     */
    private class BerReader(private val data: ByteArray) {
        private var pos = 0
        fun hasRemaining(): Boolean = pos < data.size

        fun readExpected(tag: Int): Tlv {
            val value = readAny()
            require(value.tag == tag) { "BER: esperaba tag " + tag + ", llegó " + value.tag }
            return value
        }

        fun readAny(): Tlv {
            require(pos < data.size) { "BER truncado" }
            val tag = data[pos++].toInt() and 0xff
            val length = readLength()
            // This check keeps copyOfRange inside data, so a truncated packet throws instead of
            // reading past the end.
            require(length >= 0 && pos + length <= data.size) { "BER longitud inválida" }
            val value = data.copyOfRange(pos, pos + length)
            pos += length
            return Tlv(tag, value)
        }

        private fun readLength(): Int {
            val first = data[pos++].toInt() and 0xff
            if ((first and 0x80) == 0) return first
            val count = first and 0x7f
            // The long form accepts 1 to 4 length bytes: 0x81 0xC8 gives 200. A 4-byte value above
            // Int.MAX_VALUE turns negative and fails the length >= 0 check in readAny.
            require(count in 1..4 && pos + count <= data.size) { "BER longitud extendida inválida" }
            var value = 0
            repeat(count) {
                value = (value shl 8) or (data[pos++].toInt() and 0xff)
            }
            return value
        }
    }

    /**
     * Shared by all concurrent requests. incrementAndGet gives every built message a different id.
     */
    private val requestId = AtomicInteger(0x3600)
}

/** The GetRequest itself: one datagram to the host's port 161 and its answer. */
internal class SnmpGetRequest(
    private val oids: List<String>,
    private val community: String,
    private val host: String,
    private val timeoutMs: Int,
) : suspend (CoroutineScope) -> Map<String, SnmpV2Client.Value> {
    /**
     * connect limits the socket to datagrams from that address and port 161. receive blocks for at
     * most timeoutMs and throws SocketTimeoutException when it expires. Only packet.length bytes
     * of the 8192-byte buffer are parsed, and use closes the socket on every path.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<String, SnmpV2Client.Value> {
        val request = SnmpV2Client.buildGetRequest(oids, community)
        val address = InetAddress.getByName(host)
        return DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            socket.connect(address, 161)
            socket.send(DatagramPacket(request, request.size, address, 161))
            val buffer = ByteArray(8192)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            SnmpV2Client.parseResponse(packet.data.copyOf(packet.length))
        }
    }
}

/** Queries every host of a /24 for a RICOH. */
internal class RicohSubnetScan(
    private val prefix: String,
    private val self: String?,
    private val semaphore: Semaphore,
    private val timeoutMs: Int,
) : suspend (CoroutineScope) -> List<DiscoveredRicoh> {
    /**
     * Starts 254 async jobs for .1 through .254 at once, and the semaphore limits how many query
     * at the same time. awaitAll keeps host order, and filterNotNull drops skipped, non-matching
     * and failed hosts.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DiscoveredRicoh> =
            (1..254).map { hostNumber ->
                scope.async(Dispatchers.IO) {
                    val address = "$prefix.$hostNumber"
                    // This device's own address is skipped before it takes a permit.
                    if (address == self) return@async null
                    semaphore.withPermit {
                        try {
                            // These are the same OIDs as OID_SYS_DESCR and OID_SYS_NAME.
                            val values = SnmpV2Client.get(
                                host = address,
                                oids = listOf("1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.5.0"),
                                timeoutMs = timeoutMs
                            )
                            val descr = values["1.3.6.1.2.1.1.1.0"]?.asText().orEmpty()
                            val name = values["1.3.6.1.2.1.1.5.0"]?.asText().orEmpty()
                            // A host matches when either text contains RICOH, or sysName contains
                            // "MP" followed by a space, all case-insensitively.
                            if (!descr.contains("RICOH", ignoreCase = true) &&
                                !name.contains("RICOH", ignoreCase = true) &&
                                !name.contains("MP ", ignoreCase = true)
                            ) return@withPermit null
                            // The serial request gets at least 650 ms even when discovery runs
                            // with a shorter timeout. A blank serial becomes null, and a failed
                            // request drops the host through the catch.
                            val serial = SnmpV2Client.get(
                                host = address,
                                oids = listOf("1.3.6.1.4.1.367.3.2.1.2.1.4.0"),
                                timeoutMs = maxOf(timeoutMs, 650)
                            )["1.3.6.1.4.1.367.3.2.1.2.1.4.0"]
                                ?.asText()
                                ?.takeIf { it.isNotBlank() }
                            DiscoveredRicoh(address, descr, name, serial)
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
            }.awaitAll().filterNotNull()
}

/** Wi-Fi interfaces first, then Ethernet, then everything else. */
internal class InterfacePreference : Comparator<NetworkInterface> by compareBy({
    /**
     * A null name counts as other. sortedWith is stable, so ties keep the order from
     * getNetworkInterfaces; wlan0 sorts before eth0, and rmnet0 after both.
     */
    val name = (it.name ?: "").lowercase(Locale.ROOT)
    when {
        name.startsWith("wlan") || name.startsWith("wifi") -> 0
        name.startsWith("eth") -> 1
        else -> 2
    }
})

/**
 * Filter used by localIpv4 that keeps only Inet4Address, so the cast at the end of that chain
 * holds.
 */
internal object IsIpv4Address : (InetAddress) -> Boolean {
    override fun invoke(address: InetAddress): Boolean = address is Inet4Address
}
