/*
 * Paints both system bars white, asks for dark bar icons to match, then hands the window to
 * UniempresaApp's Compose content.
 */
package com.quameto.uniempresa

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.WHITE
        // The light-appearance flags request dark icons, which stay readable against the white
        // bars set just above.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        setContent {
            UniempresaApp()
        }
    }
}
