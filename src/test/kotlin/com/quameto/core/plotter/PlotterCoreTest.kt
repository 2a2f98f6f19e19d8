/*
 * Tests two parts of the plotter stack: LS201Protocol framing of received text, and CutJobRunner's
 * rule of one job at a time with a single failure when the link drops. The second test installs
 * Ls201Stub and grants BLUETOOTH_CONNECT through Robolectric. It then connects a
 * BluetoothPlotterClient with the validated LS201 profile. The client's listener forwards
 * connection loss to the runner, which is the only path by which the runner learns of the drop.
 */
package com.quameto.core.plotter

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quameto.core.plotter.connection.BluetoothPlotterClient
import com.quameto.core.plotter.job.CutJob
import com.quameto.core.plotter.job.CutJobRunner
import com.quameto.core.plotter.job.CutResult
import com.quameto.core.plotter.profile.MachineProfile
import com.quameto.core.plotter.protocol.LS201Protocol
import com.quameto.stubs.Ls201Stub
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlotterCoreTest {
    @Test
    fun framesAreJoinedAcrossChunksAndSplitByLineBreaks() {
        val protocol = LS201Protocol()
        // A chunk with no terminator yields no frames; its text is buffered and prefixed to the
        // next chunk.
        assertEquals(emptyList<String>(), protocol.feed("VER:LS2"))
        // The buffered text plus this chunk completes the version frame, the line breaks separate
        // the frames, and the trailing part stays buffered.
        assertEquals(listOf("VER:LS201-2.31;", "ONLINE;"), protocol.feed("01-2.31;\r\nONLINE;\r\nLF:1"))
        // A frame is emitted once it ends in a semicolon, even without a line break after it.
        assertEquals(listOf("LF:120;"), protocol.feed("20;"))
        // value strips the prefix and the closing semicolon, and returns null when the frame does
        // not start with the prefix.
        assertEquals("LS201-2.31", LS201Protocol.value("VER:LS201-2.31;", "VER:"))
        assertEquals(null, LS201Protocol.value("ONLINE;", "VER:"))
    }

    private fun connectedClient(): BluetoothPlotterClient {
        Ls201Stub.install()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        return BluetoothPlotterClient().apply { connectBlocking(MachineProfile.validatedLensunLs201()) }
    }

    @Test
    fun aSecondCutWhileBusyIsRefusedAndALostLinkFailsTheJobOnce() {
        val client = connectedClient()
        val runner = CutJobRunner(client)
        client.setListener(object : BluetoothPlotterClient.Listener {
            override fun onFrame(frame: String) {}
            // Without this forwarding the runner would never see the drop, and the running job
            // would wait until its 5-second timeout.
            override fun onConnectionLost(reason: String) = runner.onConnectionLost(reason)
        })
        val results = CopyOnWriteArrayList<CutResult>()
        val done = CountDownLatch(1)
        // Without the PLT trailer the plotter never acknowledges, so the job keeps running.
        assertTrue(runner.submit(CutJob("pieza", "U0,0;D100,0;"), 5_000) { results += it; done.countDown() })
        // submit returns false while a job is running, and this callback is never invoked, as the
        // final count of one result shows.
        assertFalse(runner.submit(CutJob("otra", "U0,0;@;@"), 5_000) { results += it })
        assertTrue(runner.isBusy)

        Thread.sleep(300) // the job has been written and waits for the plotter
        // Switching the stub off drops the link, which the client reports through
        // onConnectionLost.
        Ls201Stub.switch(false)
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The extra wait gives a duplicate callback time to arrive, so a size of one proves the
        // job failed exactly once.
        Thread.sleep(300)
        assertEquals(1, results.size)
        assertFalse(results.single().isSuccess)
        assertTrue(results.single().message.startsWith("Se perdió la conexión"))
        assertFalse(runner.isBusy)
    }
}
