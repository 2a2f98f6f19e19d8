/*
 * Stand-in for a printer behind Android's print service: a Robolectric shadow of PrintManager
 * (registered in robolectric.properties) that lays out and writes each job's document through the
 * app's PrintDocumentAdapter, and keeps the printed bytes.
 */
package com.quameto.stubs

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class PrinterStub {
    class Job(val name: String, val document: ByteArray)

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val file = File.createTempFile("print", ".pdf")
        documentAdapter.onStart()
        documentAdapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                documentAdapter.onWrite(
                    arrayOf(PageRange.ALL_PAGES),
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE),
                    CancellationSignal(),
                    object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<out PageRange>) {
                            jobs += Job(printJobName, file.readBytes())
                        }
                    },
                )
            }
        }, null)
        documentAdapter.onFinish()
        /**
         * Always null here, whereas Android's PrintManager returns a PrintJob for the queued job.
         */
        return null
    }

    companion object {
        /** Every job printed in this run, oldest first. */
        @JvmStatic
        val jobs = mutableListOf<Job>()
    }
}
