package com.quameto.feature.copiadoras

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object SnmpV2Client {
    suspend fun get(
        host: String,
        oids: List<String>,
        community: String = "public",
        timeoutMs: Int = 1500
    ): Map<String, Value> = withContext(Dispatchers.IO) {
        val request = buildGetRequest(oids, community)
        val address = InetAddress.getByName(host)
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            // Connecting means only datagrams from the target's port 161 are received. A silent
            // host makes receive throw once soTimeout expires.
            socket.connect(address, 161)
            socket.send(DatagramPacket(request, request.size, address, 161))
            val buffer = ByteArray(8192)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            // Only the bytes actually received are parsed. A reply larger than the buffer is cut
            // at 8192 bytes.
            parseResponse(packet.data.copyOf(packet.length))
        }
    }

    suspend fun discoverRicoh(
        prefix: String,
        self: String?,
        concurrency: Int = 48,
        timeoutMs: Int = 650
    ): List<DiscoveredRicoh> {
        // At most this many hosts are queried at the same time.
        val semaphore = Semaphore(concurrency)
        return coroutineScope {
            (1..254).map { hostNumber ->
                async(Dispatchers.IO) {
                    val address = "$prefix.$hostNumber"
                    // The local address is skipped before a permit is taken, so it never uses up a
                    // slot.
                    if (address == self) return@async null
                    semaphore.withPermit {
                        try {
                            val values = get(
                                host = address,
                                oids = listOf("1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.5.0"),
                                timeoutMs = timeoutMs
                            )
                            val descr = values["1.3.6.1.2.1.1.1.0"]?.asText().orEmpty()
                            val name = values["1.3.6.1.2.1.1.5.0"]?.asText().orEmpty()
                            // A host counts as a match if "RICOH" appears in the description or
                            // name, or if the name contains "MP ".
                            if (!descr.contains("RICOH", ignoreCase = true) &&
                                !name.contains("RICOH", ignoreCase = true) &&
                                !name.contains("MP ", ignoreCase = true)
                            ) return@withPermit null
                            val serial = get(
                                host = address,
                                oids = listOf("1.3.6.1.4.1.367.3.2.1.2.1.4.0"),
                                timeoutMs = 650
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
    }

    fun localIpv4(): String? = NetworkInterface.getNetworkInterfaces()
        .toList()
        // Wi-Fi interfaces first, then Ethernet, then everything else
        .sortedWith(compareBy<NetworkInterface> {
            val name = (it.name ?: "").lowercase(Locale.ROOT)
            when {
                name.startsWith("wlan") || name.startsWith("wifi") -> 0
                name.startsWith("eth") -> 1
                else -> 2
            }
        })
        .asSequence()
        .flatMap { iface -> iface.inetAddresses.toList().asSequence() }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { address -> address.hostAddress }
        .firstOrNull()

    /**
     * The request ID is random and nonzero, and the error-status and error-index fields are always
     * 0, as a GetRequest (tag 0xA0) requires.
     */
    fun buildGetRequest(oids: List<String>, community: String): ByteArray {
        // Each variable binding is the OID paired with a NULL value
        val varBinds = oids.map { oid -> tlv(0x30, encodeOid(oid) + byteArrayOf(0x05, 0x00)) }
        val pdu = tlv(
            0xA0,
            encodeInteger(Random.nextInt(1, Int.MAX_VALUE)) +
                encodeInteger(0) +
                encodeInteger(0) +
                tlv(0x30, varBinds.fold(ByteArray(0)) { acc, bytes -> acc + bytes })
        )
        // Version field 1 identifies SNMPv2c
        return tlv(0x30, encodeInteger(1) + tlv(0x04, community.toByteArray(Charsets.US_ASCII)) + pdu)
    }

    fun parseResponse(bytes: ByteArray): Map<String, Value> {
        // The expected layout is message = [version, community, pdu] and pdu = [request-id,
        // error-status, error-index, varbinds]. Any missing level gives an empty map.
        val message = readElements(bytes, 0, bytes.size).firstOrNull()?.children() ?: return emptyMap()
        val pdu = message.getOrNull(2) ?: return emptyMap()
        val varBinds = pdu.children().getOrNull(3)?.children() ?: return emptyMap()
        val result = LinkedHashMap<String, Value>()
        for (varBind in varBinds) {
            val parts = varBind.children()
            // Bindings without an OID name are skipped rather than failing the whole response.
            if (parts.size < 2 || parts[0].tag != 0x06) continue
            result[decodeOid(parts[0].content())] = Value(parts[1].tag, parts[1].content())
        }
        return result
    }

    private fun encodeInteger(value: Int): ByteArray =
        tlv(0x02, BigInteger.valueOf(value.toLong()).toByteArray())

    private fun encodeOid(oid: String): ByteArray {
        // Leading and trailing dots are ignored, and each arc must parse as a Long. "1.3.6"
        // becomes [1, 3, 6].
        val arcs = oid.trim('.').split('.').map { it.toLong() }
        val out = ByteArrayOutputStream()
        // The first two arcs share one sub-identifier
        writeBase128(out, arcs[0] * 40 + arcs.getOrElse(1) { 0L })
        arcs.drop(2).forEach { writeBase128(out, it) }
        return tlv(0x06, out.toByteArray())
    }

    /**
     * Writes 7 bits per byte, most significant group first, and sets the high bit on every byte
     * except the last. For example, 311 is written as 0x82 0x37.
     */
    private fun writeBase128(out: ByteArrayOutputStream, value: Long) {
        val groups = ArrayList<Int>()
        var rest = value
        do {
            groups.add((rest and 0x7F).toInt())
            rest = rest shr 7
        } while (rest > 0)
        for (i in groups.indices.reversed()) {
            out.write(if (i > 0) groups[i] or 0x80 else groups[i])
        }
    }

    /**
     * Short form is used for lengths up to 127, 0x81 plus one byte for lengths up to 255, and 0x82
     * plus two bytes otherwise. For example, 300 becomes 0x82 0x01 0x2C.
     */
    private fun tlv(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        when {
            content.size < 0x80 -> out.write(content.size)
            content.size < 0x100 -> {
                out.write(0x81)
                out.write(content.size)
            }
            else -> {
                out.write(0x82)
                out.write(content.size shr 8)
                out.write(content.size and 0xFF)
            }
        }
        out.write(content, 0, content.size)
        return out.toByteArray()
    }

    private fun decodeOid(raw: ByteArray): String {
        val arcs = ArrayList<Long>()
        var value = 0L
        for (byte in raw) {
            val b = byte.toInt() and 0xFF
            value = (value shl 7) or (b and 0x7F).toLong()
            if (b and 0x80 == 0) {
                if (arcs.isEmpty()) {
                    // Sub-identifiers of 80 or more belong to arc 2, so 43 decodes as 1.3 and 88
                    // as 2.8.
                    val first = minOf(value / 40, 2L)
                    arcs.add(first)
                    arcs.add(value - first * 40)
                } else {
                    arcs.add(value)
                }
                value = 0L
            }
        }
        return arcs.joinToString(".")
    }

    /**
     * Reads sibling TLVs between from and to. A declared length that runs past the parent's end
     * throws instead of reading into a neighbour.
     */
    private fun readElements(data: ByteArray, from: Int, to: Int): List<BerElement> {
        val elements = ArrayList<BerElement>()
        var pos = from
        while (pos < to) {
            val tag = data[pos++].toInt() and 0xFF
            var length = data[pos++].toInt() and 0xFF
            // Long form: the low bits give the number of length bytes that follow
            if (length and 0x80 != 0) {
                val count = length and 0x7F
                length = 0
                repeat(count) { length = (length shl 8) or (data[pos++].toInt() and 0xFF) }
            }
            val end = pos + length
            if (end > to) throw IllegalArgumentException("Truncated SNMP response")
            elements.add(BerElement(tag, data, pos, end))
            pos = end
        }
        return elements
    }

    private class BerElement(val tag: Int, val data: ByteArray, val start: Int, val end: Int) {
        fun children(): List<BerElement> = readElements(data, start, end)
        /**
         * Returns a copy, so callers cannot alter the shared buffer.
         */
        fun content(): ByteArray = data.copyOfRange(start, end)
    }

    class Value(val tag: Int, val raw: ByteArray) {
        fun asText(): String? = when (tag) {
            // Trailing NUL padding is removed from octet strings.
            0x04 -> String(raw, Charsets.UTF_8).trimEnd('\u0000').trim()
            0x02 -> if (raw.isEmpty()) null else BigInteger(raw).toString()
            // Counter32, Gauge32, TimeTicks and Counter64 are unsigned
            0x41, 0x42, 0x43, 0x46 -> BigInteger(1, raw).toString()
            0x06 -> SnmpV2Client.decodeOid(raw)
            // IpAddress values are shown as dotted decimal.
            0x40 -> raw.joinToString(".") { (it.toInt() and 0xFF).toString() }
            else -> null
        }
    }
}
