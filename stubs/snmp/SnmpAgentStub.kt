/*
 * Stand-in for the branch's copiers on the network: a plain SNMP v2c agent per copier of the
 * backend stand-in's data, answering GetRequests on UDP 161 at the copier's loopback address
 * (127.0.0.x) with its sysDescr, sysName, serial and counters. The counters are the copier
 * record's "contadores", shared with the backend stand-in, so readings and closes agree.
 */
package com.quameto.stubs

import com.quameto.feature.copiadoras.SnmpV2Client
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.json.JSONObject

class SnmpAgentStub(backend: FenixBackendStub) : AutoCloseable {
    private class Tlv(val tag: Int, val value: ByteArray)

    private val copiers = backend.seed.getJSONArray("copiadoras").objects()
    private val sockets = copiers.map { copier ->
        DatagramSocket(InetSocketAddress(copier.getJSONObject("snmp").getString("ip"), 161)).also { socket ->
            Thread({ serve(socket, copier) }, "snmp-agent-${copier.getInt("id")}").apply { isDaemon = true }.start()
        }
    }

    /** Sets what the copier's counters read now (copia_bn, impresion_bn, copia_color, impresion_color). */
    fun setCounters(copierId: Int, counters: Map<String, Long>) {
        val current = copiers.first { it.getInt("id") == copierId }.getJSONObject("snmp").getJSONObject("contadores")
        counters.forEach { (key, value) -> current.put(key, value) }
    }

    private fun values(copier: JSONObject): Map<String, Any> {
        val snmp = copier.getJSONObject("snmp")
        val c = snmp.getJSONObject("contadores")
        val (copyBw, printBw, copyColor, printColor) = listOf("copia_bn", "impresion_bn", "copia_color", "impresion_color").map { c.optLong(it) }
        val common = mapOf(SnmpV2Client.OID_SYS_DESCR to snmp.getString("descripcion"), SnmpV2Client.OID_SYS_NAME to snmp.getString("nombre"))
        return common + if (snmp.getString("descripcion").contains("EPSON", true)) mapOf(
            SnmpV2Client.OID_EPSON_MODEL to copier.getString("modelo"),
            SnmpV2Client.OID_EPSON_SERIAL to snmp.getString("serie"),
            SnmpV2Client.OID_EPSON_BW to copyBw,
            SnmpV2Client.OID_EPSON_COLOR to copyColor,
            SnmpV2Client.OID_PRINTER_TOTAL to copyBw + copyColor,
            SnmpV2Client.OID_EPSON_L4260_BORDERLESS_COLOR to 0L,
            SnmpV2Client.OID_EPSON_L4260_BLANK to 0L,
        ) else mapOf(
            SnmpV2Client.OID_RICOH_SERIAL to snmp.getString("serie"),
            SnmpV2Client.OID_RICOH_COPY_BW to copyBw,
            SnmpV2Client.OID_RICOH_COPY_FULL_COLOR to copyColor,
            SnmpV2Client.OID_RICOH_COPY_TWO_COLOR to 0L,
            SnmpV2Client.OID_RICOH_COPY_TOTAL to copyBw + copyColor,
            SnmpV2Client.OID_RICOH_PRINT_BW to printBw,
            SnmpV2Client.OID_RICOH_PRINT_FULL_COLOR to printColor,
            SnmpV2Client.OID_RICOH_PRINT_TWO_COLOR to 0L,
            SnmpV2Client.OID_RICOH_PRINT_TOTAL to printBw + printColor,
            SnmpV2Client.OID_RICOH_MACHINE_TOTAL to copyBw + copyColor + printBw + printColor,
        )
    }

    private fun serve(socket: DatagramSocket, copier: JSONObject) {
        val buffer = ByteArray(4096)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(packet) }.getOrElse { return }
            val message = read(buffer.copyOf(packet.length)).single().value
            val (version, community, pdu) = read(message)
            // Only GetRequest is answered: GetNext and GetBulk get no reply, unlike a real SNMP
            // agent. The community is echoed without a check, where an agent drops requests with a
            // community it does not know.
            if (pdu.tag != 0xA0) continue
            val (requestId, _, _, bindings) = read(pdu.value)
            val known = values(copier)
            val answers = read(bindings.value).joinTo { binding ->
                val oidTlv = read(binding.value).first()
                val oid = decodeOid(oidTlv.value)
                val value = when (val v = known[oid]) {
                    is String -> tlv(0x04, v.toByteArray())
                    is Long -> tlv(0x41, unsigned(v))
                    else -> tlv(0x80, ByteArray(0)) // noSuchObject
                }
                tlv(0x30, tlv(0x06, oidTlv.value) + value)
            }
            val response = tlv(0x30, tlv(0x02, version.value) + tlv(0x04, community.value) +
                tlv(0xA2, tlv(0x02, requestId.value) + tlv(0x02, byteArrayOf(0)) + tlv(0x02, byteArrayOf(0)) + tlv(0x30, answers)))
            socket.send(DatagramPacket(response, response.size, packet.socketAddress))
        }
    }

    private fun List<Tlv>.joinTo(transform: (Tlv) -> ByteArray) = fold(ByteArray(0)) { acc, item -> acc + transform(item) }

    private fun read(data: ByteArray): List<Tlv> {
        val out = mutableListOf<Tlv>()
        var pos = 0
        while (pos < data.size) {
            val tag = data[pos++].toInt() and 0xFF
            var length = data[pos++].toInt() and 0xFF
            if (length >= 0x80) {
                val count = length and 0x7F
                length = 0
                repeat(count) { length = (length shl 8) or (data[pos++].toInt() and 0xFF) }
            }
            out += Tlv(tag, data.copyOfRange(pos, pos + length))
            pos += length
        }
        return out
    }

    private fun tlv(tag: Int, value: ByteArray): ByteArray {
        val length = if (value.size < 0x80) byteArrayOf(value.size.toByte()) else byteArrayOf(0x82.toByte(), (value.size shr 8).toByte(), value.size.toByte())
        return byteArrayOf(tag.toByte()) + length + value
    }

    private fun unsigned(value: Long): ByteArray = ByteArrayOutputStream().apply {
        val bytes = java.math.BigInteger.valueOf(value).toByteArray()
        write(bytes, 0, bytes.size)
    }.toByteArray()

    private fun decodeOid(raw: ByteArray): String {
        val arcs = mutableListOf<Long>()
        var value = 0L
        raw.forEach { byte ->
            value = (value shl 7) or (byte.toLong() and 0x7F)
            if (byte.toInt() and 0x80 == 0) {
                if (arcs.isEmpty()) arcs += listOf(value / 40, value % 40) else arcs += value
                value = 0L
            }
        }
        return arcs.joinToString(".")
    }

    override fun close() = sockets.forEach { it.close() }
}
