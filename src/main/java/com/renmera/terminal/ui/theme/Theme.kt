/*
 * Sets up a fixed dark palette and a theme composable that wraps content in MaterialTheme with it.
 * Before theming, a side effect makes the host Activity's window draw edge-to-edge with
 * transparent system bars and light icons.
 */
package com.renmera.terminal.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Futuristic Color Palette
val GlassBackground = Color(0xFF0B0F1E)
val GlassSurface = Color(0xFF141A33)
val GlassPrimary = Color(0xFF7FD8FF)
val GlassSecondary = Color(0xFFB79CFF)
val GlassTertiary = Color(0xFFFFC78E)
val GlassText = Color(0xFFF2F5FF)
val GlassTextDim = Color(0xFFAAB4D6)
val GlassError = Color(0xFFFF7B9C)
val GlassSuccess = Color(0xFF7BFFB2)

/**
 * Each on* color is the content color drawn over its paired role, so text on surface and
 * background uses GlassText.
 */
private val RenmeraColorScheme = darkColorScheme(
    primary = GlassPrimary,
    onPrimary = Color(0xFF06202E),
    secondary = GlassSecondary,
    onSecondary = Color(0xFF1E1633),
    tertiary = GlassTertiary,
    background = GlassBackground,
    onBackground = GlassText,
    surface = GlassSurface,
    onSurface = GlassText,
    surfaceVariant = Color(0xFF1C2340),
    onSurfaceVariant = GlassTextDim,
    error = GlassError,
    onError = Color(0xFF3A0A18),
    outline = Color(0xFF2E3760)
)

@Composable
fun RenmeraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Layout previews run in edit mode without a real Activity window, so the window setup is
    // skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so these window settings are
        // reapplied on each recomposition.
        SideEffect {
            // Requires the view's context to be the Activity itself. A wrapped context would make
            // this cast throw.
            val window = (view.context as Activity).window
            // Forces App to Draw Edge-to-Edge (Under the Status Bar)
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Make status bar perfectly invisible and transparent
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            // On modern Android, enforcing nav bar contrast can block transparency, we disable it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // This property exists only from API 29, hence the version guard.
                window.isNavigationBarContrastEnforced = false
            }
            // Ensure the icons are white so they remain visible on the dark UI
            val wic = WindowCompat.getInsetsController(window, view)
            // False means dark-background appearance, so the bar icons are drawn light.
            wic.isAppearanceLightStatusBars = false
            wic.isAppearanceLightNavigationBars = false
        }
    }

    // Typography() supplies Material 3's default type scale.
    MaterialTheme(
        colorScheme = RenmeraColorScheme,
        typography = Typography(),
        content = content
    )
}
