package com.zentano.shuhe.ui.common

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.Window
import androidx.core.view.WindowCompat

/** Edge-to-edge windows: transparent status and navigation bars with dark icons. */
object ImmersiveBars {
    fun makeTransparent(activity: Activity) = makeTransparent(activity.window)

    fun makeTransparent(window: Window) {
        // Draw edge to edge behind transparent status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // isNavigationBarContrastEnforced exists only on API 29 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keep the transparent navigation bar free of a contrast scrim.
            window.isNavigationBarContrastEnforced = false
        }
        // Dark system-bar icons.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }
}
