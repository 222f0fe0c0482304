/*
 * Holds the reader's typography settings as an immutable data class, with string-id options and
 * numeric bounds. autoReadSeconds and speedForSeconds convert linearly, in opposite directions,
 * between an auto-read speed of 1–10 and a page interval of 30–3 seconds.
 */
package com.zentano.shuhe.data.model

import kotlin.ranges.coerceIn

data class TypographyPrefs(
    val fontFamily: String = FONT_DEFAULT,
    val fontSize: Int = 20,
    val lineHeight: Float = 1.65f,
    val letterSpacing: Float = 0f,
    val marginHorizontal: Int = 24,
    val marginVertical: Int = 20,
    val paragraphSpacing: Float = 0.7f,
    val indent: Float = 2f,
    val justify: Boolean = true,
    val bold: Boolean = true,
    val theme: String = THEME_PAPER,
    val turn: String = TURN_PAGE,
    val autoReadSpeed: Float = 6f,
    val eye: Boolean = false,
    val screen: String = SCREEN_AUTO,
) {
    /**
     * Maps speed linearly onto seconds, so a faster speed means a shorter interval: speed 1 gives
     * 30s and 10 gives 3s. The default 6 gives 30 − (5/9)·27 = 15s. Out-of-range speeds are
     * clamped first.
     */
    val autoReadSeconds: Float
        get() {
            val speed = autoReadSpeed.coerceIn(AUTO_SPEED_MIN, AUTO_SPEED_MAX)
            val t = (speed - AUTO_SPEED_MIN) / (AUTO_SPEED_MAX - AUTO_SPEED_MIN)
            return AUTO_SECONDS_MAX - t * (AUTO_SECONDS_MAX - AUTO_SECONDS_MIN)
        }

    companion object {
        const val FONT_DEFAULT = "default"
        const val FONT_SERIF = "serif"
        const val FONT_SANS = "sans"
        const val FONT_KAI = "kai"
        const val FONT_FANGSONG = "fangsong"
        /**
         * Each *_IDS list holds every accepted id for its option, in declaration order.
         */
        val FONT_IDS = listOf(FONT_DEFAULT, FONT_SERIF, FONT_SANS, FONT_KAI, FONT_FANGSONG)

        const val THEME_PAPER = "paper"
        const val THEME_SEPIA = "sepia"
        const val THEME_HEMU = "hemu"
        const val THEME_NIGHT = "night"
        val THEME_IDS = listOf(THEME_PAPER, THEME_SEPIA, THEME_HEMU, THEME_NIGHT)

        const val SCREEN_AUTO = "auto"
        const val SCREEN_COLOR = "color"
        const val SCREEN_MONO = "mono"
        val SCREEN_IDS = listOf(SCREEN_AUTO, SCREEN_COLOR, SCREEN_MONO)

        const val TURN_PAGE = "page"
        const val TURN_SCROLL = "scroll"
        val TURN_IDS = listOf(TURN_PAGE, TURN_SCROLL)

        /**
         * These are range bounds for the numeric fields. The data class constructor does not clamp
         * values to them.
         */
        const val FONT_SIZE_MIN = 12
        const val FONT_SIZE_MAX = 44
        const val LINE_HEIGHT_MIN = 1.0f
        const val LINE_HEIGHT_MAX = 2.6f
        const val LETTER_SPACING_MIN = -0.05f
        const val LETTER_SPACING_MAX = 0.25f
        const val MARGIN_MIN = 0
        const val MARGIN_MAX = 96
        const val PARA_SPACING_MIN = 0f
        const val PARA_SPACING_MAX = 2.5f
        const val INDENT_MIN = 0f
        const val INDENT_MAX = 4f
        const val AUTO_SPEED_MIN = 1f
        const val AUTO_SPEED_MAX = 10f
        const val AUTO_SECONDS_MIN = 3f
        const val AUTO_SECONDS_MAX = 30f

        val DEFAULT = TypographyPrefs()

        /**
         * Inverts autoReadSeconds after clamping to 3–30 seconds. For example, 15 seconds gives t
         * = 15/27 and a speed of 1 + 5 = 6, so round trips match within float error.
         */
        fun speedForSeconds(seconds: Float): Float {
            val clamped = seconds.coerceIn(AUTO_SECONDS_MIN, AUTO_SECONDS_MAX)
            val t = (AUTO_SECONDS_MAX - clamped) / (AUTO_SECONDS_MAX - AUTO_SECONDS_MIN)
            return AUTO_SPEED_MIN + t * (AUTO_SPEED_MAX - AUTO_SPEED_MIN)
        }
    }
}
