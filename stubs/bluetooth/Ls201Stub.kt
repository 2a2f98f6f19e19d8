/*
 * Stand-in for a Lensun LS201 plotter, behind Robolectric's Bluetooth shadows: install() switches
 * the adapter on and pairs a device named LS201; Ls201DeviceShadow hands each RFCOMM socket the
 * app opens (a new one each time) to the plotter, which refuses it while switched off and otherwise
 * answers the read-only diagnostic commands in LS201 frames and keeps every cut job (KZD; + PLT) it
 * receives. A job is acknowledged with ONLINE; once received.
 */
package com.quameto.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice

@Implements(BluetoothDevice::class)
class Ls201DeviceShadow : ShadowBluetoothDevice() {
    /** A fresh link for each connection, as the device gives; Robolectric's own hands out one cached socket. */
    @Implementation
    fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also(Ls201Stub::serve)
}

object Ls201Stub {
    /** The stand-in device's own (locally administered) address. */
    const val ADDRESS = "02:00:00:00:02:01"

    /** Every cut job received, its PLT without the KZD; prefix. */
    val jobs = CopyOnWriteArrayList<String>()

    @Volatile
    var poweredOn = true
        private set

    @Volatile
    private var link: PipedOutputStream? = null

    private val answers = mapOf(
        "EHLO;" to "ONLINE;", "GETVER;" to "VER:LS201-2.31;", "GETTYPE;" to "TYPE:LS201;", "GETSPEED;" to "V:300;",
        "GETLFORCE;" to "LF:120;", "GETRFORCE;" to "RF:118;", "GETPSC;" to "PSC:0;",
    )

    fun install() {
        jobs.clear()
        poweredOn = true
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName("LS201")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /** Switching it off drops the open link, as the LS201 does. */
    fun switch(on: Boolean) {
        poweredOn = on
        if (!on) runCatching { link?.close() }
    }

    internal fun serve(socket: BluetoothSocket) {
        val shadow = shadowOf(socket)
        if (!poweredOn) {
            // A closed socket's connect() throws the exception set here.
            shadow.setConnectException(IOException("El LS201 no responde."))
            socket.close()
            return
        }
        val toApp = shadow.inputStreamFeeder
        link = toApp
        val fromApp = shadow.outputStreamSink
        Thread({
            val pending = StringBuilder()
            val buffer = ByteArray(4096)
            while (poweredOn) {
                // The app writes from several threads; the pipe reports a finished writer as an
                // error, so a read is retried until the link is dropped.
                val count = try {
                    fromApp.read(buffer)
                } catch (_: IOException) {
                    Thread.sleep(20)
                    continue
                }
                if (count < 0) break
                pending.append(String(buffer, 0, count, Charsets.US_ASCII))
                runCatching { answer(pending, toApp) }.onFailure { return@Thread }
            }
        }, "LS201-stand-in").apply { isDaemon = true }.start()
    }

    private fun answer(pending: StringBuilder, toApp: PipedOutputStream) {
        while (true) {
            val text = pending.toString()
            if (text.startsWith("KZD;")) {
                // A job ends with the PLT trailer "@;@".
                val end = text.indexOf("@;@")
                if (end < 0) return
                jobs += text.substring(4, end + 3)
                pending.delete(0, end + 3)
                toApp.write("ONLINE;\r\n".toByteArray())
            } else {
                val end = text.indexOf(';')
                if (end < 0) return
                val command = text.substring(0, end + 1)
                pending.delete(0, end + 1)
                answers[command]?.let { toApp.write("$it\r\n".toByteArray()) }
            }
            toApp.flush()
        }
    }
}
