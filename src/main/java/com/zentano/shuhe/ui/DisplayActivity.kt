package com.zentano.shuhe.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.zentano.shuhe.R
import com.zentano.shuhe.data.TypographyStore
import com.zentano.shuhe.eink.DisplayProfile
import com.zentano.shuhe.ui.common.ImmersiveBars

/**
 * Base of the app's screens: applies the monochrome chrome when the screen mode (or an e-ink
 * device in automatic mode) asks for it, and lays screens out edge to edge.
 */
open class DisplayActivity : AppCompatActivity() {

    /** Whether this screen was created with the monochrome chrome. */
    var monochromeUi: Boolean = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        monochromeUi = resolveMonochrome()
        // Before super.onCreate, so every view (and a recreate() after a mode change) sees it.
        if (monochromeUi) theme.applyStyle(R.style.ThemeOverlay_Shuhe_Mono, true)
        super.onCreate(savedInstanceState)
    }

    override fun onRestart() {
        super.onRestart()
        // The screen mode may have changed on a screen above this one.
        if (resolveMonochrome() != monochromeUi) recreate()
    }

    private fun resolveMonochrome(): Boolean =
        DisplayProfile.useMonochromeUi(TypographyStore(this).load().screen)

    /**
     * Transparent system bars; [root] keeps its own padding plus the system-bar insets (and the
     * keyboard's when [imeInsets], for screens with text fields).
     */
    fun applyImmersiveSystemBars(root: View, imeInsets: Boolean = false) {
        ImmersiveBars.makeTransparent(this)
        val left = root.paddingLeft
        val top = root.paddingTop
        val right = root.paddingRight
        val bottom = root.paddingBottom
        val types = WindowInsetsCompat.Type.systemBars() or
            (if (imeInsets) WindowInsetsCompat.Type.ime() else 0)
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(types)
            view.updatePadding(
                left = left + bars.left,
                top = top + bars.top,
                right = right + bars.right,
                bottom = bottom + bars.bottom,
            )
            insets
        }
        ViewCompat.requestApplyInsets(root)
    }
}
