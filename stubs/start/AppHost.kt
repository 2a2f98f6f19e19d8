/*
 * Start of the app under Robolectric with the stand-ins: the backend stand-in on 127.0.0.1, the
 * base-URL setting pointing at it, then MainActivity (GoogleSignInStub is registered in
 * robolectric.properties).
 */
package com.quameto.stubs

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quameto.uniempresa.MainActivity
import com.quameto.uniempresa.SETTINGS_PREFS
import com.quameto.uniempresa.SETTING_BASE_URL

object AppHost {
    fun launch(backend: FenixBackendStub): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString(SETTING_BASE_URL, backend.baseUrl).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
