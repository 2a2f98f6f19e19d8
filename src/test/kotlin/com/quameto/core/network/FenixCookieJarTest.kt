/*
 * Checks that FenixCookieJar keeps cookies in storage tied to the Android context, so a jar built
 * later on the same context sees what an earlier jar saved. It also checks that clear empties both
 * the live jar and that storage. A cookie with the same name replaces the earlier one, and an
 * already expired copy deletes it. Jar instances share no state except that storage.
 */
package com.quameto.core.network

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FenixCookieJarTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The host and path fall under the cookie's domain and its root path, so loadForRequest
     * returns the helper's cookie for this URL.
     */
    private val url = "http://127.0.0.1:8080/api/auth/me".toHttpUrl()

    /**
     * Every cookie here is named session, so each save targets the same cookie. Setting expiresAt
     * makes it persistent, with a default lifetime of one minute.
     */
    private fun cookie(value: String, expiresAt: Long = System.currentTimeMillis() + 60_000) =
        Cookie.Builder().name("session").value(value).domain("127.0.0.1").path("/").expiresAt(expiresAt).build()

    @Test
    fun persistedCookiesSurviveANewJarAndClearEmptiesBoth() {
        FenixCookieJar(context).saveFromResponse(url, listOf(cookie("abc")))

        val reloaded = FenixCookieJar(context)
        assertEquals(listOf("abc"), reloaded.loadForRequest(url).map { it.value })
        // cookieHeader joins the stored cookies as name=value pairs, in the form of a Cookie
        // request header.
        assertEquals("session=abc", reloaded.cookieHeader())

        reloaded.clear()
        assertTrue(reloaded.allCookies().isEmpty())
        // A fresh jar finding nothing shows that clear also reached storage, not just memory.
        assertTrue(FenixCookieJar(context).loadForRequest(url).isEmpty())
    }

    @Test
    fun repeatedCookieReplacesTheOldOneAndExpiredOneIsDropped() {
        val jar = FenixCookieJar(context)
        jar.saveFromResponse(url, listOf(cookie("first")))
        jar.saveFromResponse(url, listOf(cookie("second")))
        assertEquals(listOf("second"), jar.loadForRequest(url).map { it.value })

        // A server deletes a cookie by sending it again already expired.
        jar.saveFromResponse(url, listOf(cookie("gone", expiresAt = System.currentTimeMillis() - 1_000)))
        assertTrue(jar.loadForRequest(url).isEmpty())
        // A new jar on the same context confirms that the expired cookie removed the stored copy
        // as well.
        assertTrue(FenixCookieJar(context).allCookies().isEmpty())
    }
}
