/*
 * Stand-in for Google's code scanner (Play services and a camera can't run here): a Robolectric
 * shadow of GmsBarcodeScanning (registered in robolectric.properties) whose scanner reads the code
 * that the run chose, or is cancelled when none was chosen.
 */
package com.quameto.stubs

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
class BarcodeScannerStub {
    private class Scanned(private val code: String) : BarcodeSource {
        /**
         * Every code reports as an EAN-13 product whatever its content, whereas the real scanner
         * reports the format and type it detected.
         */
        override fun getFormat() = Barcode.FORMAT_EAN_13
        override fun getValueType() = Barcode.TYPE_PRODUCT
        override fun getRawValue() = code
        override fun getDisplayValue() = code
        override fun getRawBytes() = code.toByteArray()
        override fun getBoundingBox(): Rect? = null
        override fun getCornerPoints(): Array<Point>? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
    }

    private object Scanner : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> = code?.let { Tasks.forResult(Barcode(Scanned(it))) } ?: Tasks.forCanceled()

        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    }

    companion object {
        /** The code in front of the camera; null when the user closes the scanner. */
        @Volatile
        @JvmStatic
        var code: String? = null

        @JvmStatic
        @Implementation
        fun getClient(context: Context): GmsBarcodeScanner = Scanner
    }
}
