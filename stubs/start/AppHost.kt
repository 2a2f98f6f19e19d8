/*
 * Start of the app under Robolectric with the stand-ins: the backend stand-in on 127.0.0.1, the
 * base-URL setting pointing at it, the copiers' address settings pointing at their SNMP agents,
 * the LS201 stand-in paired, then MainActivity (GoogleSignInStub is registered in
 * robolectric.properties).
 */
package com.quameto.stubs

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quameto.uniempresa.MainActivity
import com.quameto.uniempresa.SETTINGS_PREFS
import com.quameto.uniempresa.SETTING_BASE_URL
import org.robolectric.Shadows.shadowOf

object AppHost {
    fun launch(backend: FenixBackendStub): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString(SETTING_BASE_URL, backend.baseUrl).commit()
        pointCopiersAtTheirAgents(context, backend)
        Ls201Stub.install()
        // The user allows the app to use the paired plotter.
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Sets each copier's address setting (the key ipKey builds) to its SnmpAgentStub's loopback address. */
    fun pointCopiersAtTheirAgents(context: Context, backend: FenixBackendStub) {
        val prefs = context.getSharedPreferences("fenix_copiadoras", Context.MODE_PRIVATE).edit()
        backend.seed.getJSONArray("copiadoras").objects().forEach { copier ->
            prefs.putString("ip_${copier.getLong("sucursal_id")}_${copier.getString("serie")}", copier.getJSONObject("snmp").getString("ip"))
        }
        prefs.commit()
    }
}
