package com.zentano.shuhe.data

import android.content.Context
import androidx.core.content.edit

import com.zentano.shuhe.data.model.TypographyDefaults
import com.zentano.shuhe.data.model.TypographyPrefs
import com.zentano.shuhe.eink.DisplayProfile

/**
 * SharedPreferences-backed store for the reading typography / theme / turning-mode settings.
 * First launch (never initialised) returns [defaults]; once saved, [load] always yields a
 * fully-populated [TypographyPrefs], falling back to [TypographyPrefs.DEFAULT] for any key that is
 * missing. The `updated_at` timestamp ([updatedAt], milliseconds since epoch) backs the sync merge.
 */
class TypographyStore(context: Context) {

    /** Device-tuned defaults, picked by e-ink detection and the smallest screen width. */
    val defaults: TypographyPrefs = TypographyDefaults.forDevice(
        DisplayProfile.isKnownEinkDevice(),
        context.resources.configuration.smallestScreenWidthDp,
    )

    /**
     * Backed by the application context so the store never holds an Activity; [defaults] is still
     * fixed once, from the configuration of the context passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences("typography", Context.MODE_PRIVATE)

    /** The saved typography, or [defaults] if nothing was ever saved (first launch). */
    fun load(): TypographyPrefs = if (prefs.getBoolean(KEY_INITIALISED, false)) {
        // Keys missing after initialisation fall back to [TypographyPrefs.DEFAULT], not to the
        // device-tuned [defaults].
        val base = TypographyPrefs.DEFAULT
        TypographyPrefs(
            fontFamily = prefs.getString(K_FONT, base.fontFamily) ?: base.fontFamily,
            fontSize = prefs.getInt(K_SIZE, base.fontSize),
            lineHeight = prefs.getFloat(K_LINE, base.lineHeight),
            letterSpacing = prefs.getFloat(K_SPACING, base.letterSpacing),
            marginHorizontal = prefs.getInt(K_MARGIN_H, base.marginHorizontal),
            marginVertical = prefs.getInt(K_MARGIN_V, base.marginVertical),
            paragraphSpacing = prefs.getFloat(K_PARA, base.paragraphSpacing),
            indent = prefs.getFloat(K_INDENT, base.indent),
            justify = prefs.getBoolean(K_JUSTIFY, base.justify),
            bold = prefs.getBoolean(K_BOLD, base.bold),
            theme = prefs.getString(K_THEME, base.theme) ?: base.theme,
            screen = prefs.getString(K_SCREEN, base.screen) ?: base.screen,
            turn = prefs.getString(K_TURN, base.turn) ?: base.turn,
            eye = prefs.getBoolean(K_EYE, base.eye),
            autoReadSpeed = prefs.getFloat(K_AUTO_SPEED, base.autoReadSpeed),
        )
    } else defaults

    /** When the settings last changed (ms since epoch), 0 if never saved — drives the sync merge. */
    fun updatedAt(): Long = prefs.getLong(K_UPDATED_AT, 0L)

    /** Persist [p] (marks it initialised) and stamp `updated_at` = now. */
    fun save(p: TypographyPrefs) = write(p, System.currentTimeMillis())

    /** Drop the saved settings so the next [load] returns [defaults] again. */
    fun reset(): TypographyPrefs {
        // Clearing also drops the initialised flag and updated_at, so [updatedAt] reads 0 until
        // the next save.
        prefs.edit { clear() }
        return defaults
    }

    /** Store settings taken from a sync merge, keeping the peer's `updated_at`. */
    fun saveFromSync(p: TypographyPrefs, updatedAt: Long) = write(p, updatedAt)

    /**
     * All keys go in one edit, so the flag, the timestamp and the values change together.
     */
    private fun write(p: TypographyPrefs, at: Long) = prefs.edit {
        putBoolean(KEY_INITIALISED, true)
        // The caller's time: now when called from [save], the peer's when called from
        // [saveFromSync], so merged settings keep their original stamp.
        putLong(K_UPDATED_AT, at)
        putString(K_FONT, p.fontFamily)
        putInt(K_SIZE, p.fontSize)
        putFloat(K_LINE, p.lineHeight)
        putFloat(K_SPACING, p.letterSpacing)
        putInt(K_MARGIN_H, p.marginHorizontal)
        putInt(K_MARGIN_V, p.marginVertical)
        putFloat(K_PARA, p.paragraphSpacing)
        putFloat(K_INDENT, p.indent)
        putBoolean(K_JUSTIFY, p.justify)
        putBoolean(K_BOLD, p.bold)
        putString(K_THEME, p.theme)
        putString(K_SCREEN, p.screen)
        putString(K_TURN, p.turn)
        putBoolean(K_EYE, p.eye)
        putFloat(K_AUTO_SPEED, p.autoReadSpeed)
    }

    /**
     * These strings are the stored key names; renaming one orphans its saved value, and [load]
     * then falls back to the default for it.
     */
    private companion object {
        /** Set once; load() then reads the stored values instead of the device defaults. */
        const val KEY_INITIALISED = "initialised"

        /** Milliseconds since epoch of the last change — drives the sync merge. */
        const val K_UPDATED_AT = "updated_at"

        const val K_FONT = "font_family"
        const val K_SIZE = "font_size"
        const val K_LINE = "line_height"
        const val K_SPACING = "letter_spacing"
        const val K_MARGIN_H = "margin_h"
        const val K_MARGIN_V = "margin_v"
        const val K_PARA = "para_spacing"
        const val K_INDENT = "indent"
        const val K_JUSTIFY = "justify"
        const val K_BOLD = "bold"
        const val K_THEME = "theme"
        const val K_SCREEN = "screen_kind"
        const val K_TURN = "turn"
        const val K_EYE = "eye"
        const val K_AUTO_SPEED = "auto_read_speed"
    }
}
