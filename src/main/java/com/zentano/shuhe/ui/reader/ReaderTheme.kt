/*
 * Picks a reader palette style from the typography prefs and layers it over a base theme, either
 * on a new dialog's theme or on a theme-wrapping context.
 */
package com.zentano.shuhe.ui.reader

import android.app.Dialog
import android.content.Context
import android.view.ContextThemeWrapper
import com.zentano.shuhe.R
import com.zentano.shuhe.data.model.TypographyPrefs

object ReaderTheme {
    fun overlay(prefs: TypographyPrefs) =
        when {
            // Order matters: night wins over the eye flag, which wins over sepia and hemu; any
            // other theme falls back to Paper.
            prefs.theme == "night" -> {
                R.style.ReaderPalette_Night
            }

            prefs.eye -> {
                R.style.ReaderPalette_Eye
            }

            prefs.theme == "sepia" -> {
                R.style.ReaderPalette_Sepia
            }

            prefs.theme == "hemu" -> {
                R.style.ReaderPalette_Hemu
            }

            else -> {
                R.style.ReaderPalette_Paper
            }
        }

    fun dialog(
        base: Context,
        prefs: TypographyPrefs,
        themeId: Int,
    ): Dialog {
        val dialog = Dialog(base, themeId)
        // Passing true as force lets the palette override attributes already set by themeId.
        dialog.context.theme.applyStyle(overlay(prefs), true)
        return dialog
    }

    fun context(
        base: Context,
        prefs: TypographyPrefs,
        themeId: Int,
    ): Context {
        val wrapper = ContextThemeWrapper(base, themeId)
        wrapper.theme.applyStyle(overlay(prefs), true)
        return wrapper
    }
}
