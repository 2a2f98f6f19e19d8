/*
 * Stand-in for Google sign-in: a Robolectric shadow of the device's Credential Manager service
 * (registered in robolectric.properties), answering a credential request with a Google ID token
 * from GoogleIdTokens for the account the run chose, or "no credential" when none was chosen.
 */
package com.quameto.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class GoogleSignInStub {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // The request and cancellationSignal are ignored here, whereas Android's Credential
        // Manager matches the request's options and honours cancellation.
        val email = account
        executor.execute {
            if (email == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No hay cuentas de Google en el dispositivo."))
            } else {
                val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(GoogleIdTokens.issue(email)).build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }

    companion object {
        /** The Google account the user picks; null when the device has none. */
        @Volatile
        @JvmStatic
        var account: String? = null
    }
}
