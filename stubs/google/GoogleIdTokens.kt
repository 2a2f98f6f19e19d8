/*
 * Stand-in for Google's ID tokens: the sign-in stand-in issues an opaque token for the account a
 * run chose, and the backend stand-in accepts only tokens issued here, for that e-mail.
 */
package com.quameto.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object GoogleIdTokens {
    private val issued = ConcurrentHashMap<String, String>()

    /**
     * These tokens never expire, whereas a Google ID token stops being valid about an hour after
     * issue.
     */
    fun issue(email: String): String = "stub-google-${UUID.randomUUID()}".also { issued[it] = email }

    fun emailFor(token: String): String? = issued[token]
}
