/*
 * Keeps OkHttp cookies in a per-host map guarded by one lock. When built with a Context, it
 * mirrors them into private SharedPreferences as a JSON array of host/cookie-string pairs. Saved
 * cookies are read back once at construction. Each save and each request load prunes expired
 * entries and rewrites the preferences, while the no-argument constructor keeps cookies in memory
 * only.
 */
package com.quameto.core.network

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FenixCookieJar private constructor(
    private val preferences: SharedPreferences?
) : CookieJar {
    constructor() : this(null)

    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    )

    private val store: MutableMap<String, MutableList<Cookie>> = mutableMapOf()
    private val lock = Any()

    /**
     * This block must stay below store, because initializers run in textual order and store would
     * otherwise still be null during loading.
     */
    init {
        cargarCookiesPersistidas()
    }

    @Throws(JSONException::class)
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(lock) {
            // Entries are keyed by the response host, not by the cookie's Domain attribute.
            val host = url.host
            limpiarExpiradasLocked()
            val actuales = store[host]?.toMutableList() ?: mutableListOf()
            // An incoming cookie with the same name, domain and path replaces the stored one. If
            // the incoming cookie has already expired, the old one is removed and nothing is
            // added, so a server-side deletion takes effect.
            actuales.removeAll { actual -> cookies.any { nueva -> mismaCookie(actual, nueva) } }
            actuales.addAll(cookies.filterNot { estaExpirada(it) })
            if (actuales.isEmpty()) {
                store.remove(host)
            } else {
                store[host] = actuales
            }
            guardarCookiesLocked()
        }
    }

    @Throws(JSONException::class)
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        synchronized(lock) {
            limpiarExpiradasLocked()
            // Cookies from every host are checked and cookie.matches decides, so a cookie stored
            // under one host goes to any URL its domain and path cover.
            return store.values
                .flatten()
                .filterNot { estaExpirada(it) }
                .filter { cookie -> cookie.matches(url) }
                .also {
                    // The jar is persisted here too, because the pruning above may have dropped
                    // expired cookies.
                    guardarCookiesLocked()
                }
        }
    }

    fun allCookies(): List<Cookie> {
        synchronized(lock) {
            limpiarExpiradasLocked()
            return store.values.flatten()
        }
    }

    /**
     * Joins all unexpired cookies without URL matching, e.g. "sid=1; lang=es"; an empty jar gives
     * "".
     */
    fun cookieHeader(): String {
        synchronized(lock) {
            limpiarExpiradasLocked()
            return store.values
                .flatten()
                .joinToString(separator = "; ") { cookie -> "${cookie.name}=${cookie.value}" }
        }
    }

    fun clear() {
        synchronized(lock) {
            store.clear()
            preferences?.edit()?.remove(KEY_COOKIES)?.apply()
        }
    }

    /**
     * Value is ignored, so cookies differing only in value count as the same.
     */
    private fun mismaCookie(a: Cookie, b: Cookie): Boolean =
        a.name == b.name && a.domain == b.domain && a.path == b.path

    private fun estaExpirada(cookie: Cookie): Boolean =
        cookie.expiresAt < System.currentTimeMillis()

    private fun limpiarExpiradasLocked() {
        // Empty hosts are removed after the loop, since removing from store while iterating it
        // would throw ConcurrentModificationException.
        val hostsVacios = mutableListOf<String>()
        store.forEach { (host, cookies) ->
            cookies.removeAll { estaExpirada(it) }
            if (cookies.isEmpty()) {
                hostsVacios += host
            }
        }
        hostsVacios.forEach(store::remove)
    }

    private fun cargarCookiesPersistidas() {
        val prefs = preferences ?: return
        val raw = prefs.getString(KEY_COOKIES, null).orEmpty()
        if (raw.isBlank()) return
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val host = item.optString("host").trim()
                val cookieRaw = item.optString("cookie").trim()
                if (host.isBlank() || cookieRaw.isBlank()) continue
                // Cookie.parse needs a URL, so one is rebuilt from the saved host; a host that
                // cannot form a URL skips the entry.
                val url = runCatching {
                    HttpUrl.Builder()
                        .scheme("https")
                        .host(host)
                        .build()
                }.getOrNull() ?: continue
                val cookie = Cookie.parse(url, cookieRaw) ?: continue
                if (estaExpirada(cookie)) continue
                val cookiesHost = store.getOrPut(host) { mutableListOf() }
                cookiesHost.removeAll { actual -> mismaCookie(actual, cookie) }
                cookiesHost.add(cookie)
            }
        } catch (_: Throwable) {
            // Any failure discards both the saved data and the cookies already loaded from earlier
            // entries.
            prefs.edit().remove(KEY_COOKIES).apply()
            store.clear()
        }
    }

    @Throws(JSONException::class)
    private fun guardarCookiesLocked() {
        val prefs = preferences ?: return
        limpiarExpiradasLocked()
        val array = JSONArray()
        store.forEach { (host, cookies) ->
            cookies.forEach { cookie ->
                array.put(
                    JSONObject()
                        .put("host", host)
                        .put("cookie", cookie.toString())
                )
            }
        }
        prefs.edit().putString(KEY_COOKIES, array.toString()).apply()
    }

    private companion object {
        const val PREFS_NAME = "fenix_cookie_store"
        const val KEY_COOKIES = "cookies"
    }
}
