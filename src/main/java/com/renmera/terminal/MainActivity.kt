/*
 * Entry activity: turns on edge-to-edge drawing, then sets the Compose content to RenmeraApp from
 * the ui package, not the Application class.
 */
package com.renmera.terminal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.renmera.terminal.ui.RenmeraApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { RenmeraApp() }
    }
}
