package com.zentano.shuhe.eink

import android.os.Build
import android.util.Log

/**
 * Resolves whether the app should use a monochrome UI and whether the screen is a colour panel,
 * from the user's theme kind ("mono", "color" or automatic) and the device identity.
 */
object DisplayProfile {
    private const val TAG = "DisplayProfile"

    /**
     * Deterministic resolver. An explicit "mono" or "color" choice wins; otherwise a known e-ink
     * device whose model does not look like a colour panel gets the monochrome UI.
     */
    fun monochromeUiFor(
        kind: String?,
        manufacturer: String?,
        brand: String?,
        model: String?,
    ): Boolean = when (kind) {
        "mono" -> true
        "color" -> false
        else -> isKnownEinkDevice(manufacturer, brand, model) && !looksLikeColorPanel(model)
    }

    /** Production shortcut that sources identity from [Build.MANUFACTURER], [Build.BRAND] and [Build.MODEL]. */
    fun useMonochromeUi(kind: String?): Boolean =
        monochromeUiFor(kind, Build.MANUFACTURER, Build.BRAND, Build.MODEL)

    /**
     * Return true when the manufacturer or brand names Onyx/Boox, or when [model], lowercased and
     * stripped of whitespace, underscores and dashes, is a known e-ink model.
     */
    fun isKnownEinkDevice(manufacturer: String?, brand: String?, model: String?): Boolean {
        // Substring match on either field, case-insensitive, so a brand like "ONYX_BOOX" or "Onyx
        // International" counts.
        if (listOf(manufacturer, brand).any { field ->
                field?.lowercase()?.let { "onyx" in it || "boox" in it } == true
            }
        ) return true
        // Only this exact normalised model matches: "Note X5 Mini" and "NoteX5-Mini" both become
        // "notex5mini". A null model gives false.
        return model?.lowercase()?.replace(NORMALISE, "") == "notex5mini"
    }

    /** Production shortcut that sources identity from [Build]. */
    fun isKnownEinkDevice(): Boolean =
        isKnownEinkDevice(Build.MANUFACTURER, Build.BRAND, Build.MODEL)

    /**
     * Detect a colour e-ink panel from device identifiers. Each name is lowercased and stripped of
     * whitespace, underscores and dashes, then accepted as a colour indicator when it:
     *  - contains "colou?r"
     *  - matches a Note Air C family (`noteair\d*c`)
     *  - matches a Tab Ultra C family (`tabultra\w*c`); bare `tabultra` does not count
     *  - matches a numbered Tab C family (`tab\d+\w*c`)
     *  - is a Tab X C (`tabxc`)
     *  - matches a Nova C family (`nova\w*c`)
     *  - matches `a\d+cc?`
     */
    fun looksLikeColorPanel(vararg names: String?): Boolean = names.any { name ->
        val normalised = name.orEmpty().lowercase().replace(NORMALISE, "")
        // A null name becomes empty and never counts as a colour indicator.
        normalised.isNotEmpty() &&
            (normalised.contains(COLOR_WORD) || PATTERNS.any { it.containsMatchIn(normalised) })
    }

    /**
     * Whether the reader renderer itself is a color panel and can render the color surface.
     *
     * Automatic mode trusts only panel identity, never EPD reflection.
     */
    fun isColorPanel(kind: String?): Boolean = when (kind) {
        "color" -> true
        "mono" -> false
        else -> autoDetected
    }

    /**
     * This must stay lazy. A plain initializer would run during object initialisation, before
     * NORMALISE and PATTERNS below are assigned. It is computed and logged once per process.
     */
    private val autoDetected by lazy {
        looksLikeColorPanel(Build.MODEL, Build.DEVICE, Build.PRODUCT).also {
            Log.d(TAG, "auto color panel = $it (model=${Build.MODEL}, device=${Build.DEVICE})")
        }
    }

    /**
     * Removes runs of whitespace, underscores and dashes, so "Tab Ultra C Pro" becomes
     * "tabultracpro".
     */
    private val NORMALISE = Regex("[\\s_\\-]+")
    private val COLOR_WORD = Regex("colou?r")
    /**
     * Each pattern matches anywhere in the name, so "tabultracpro" matches through "tabultrac".
     */
    private val PATTERNS = listOf(
        Regex("noteair\\d*c"),
        Regex("tabultra\\w*c"),
        Regex("tab\\d+\\w*c"),
        Regex("tabxc"),
        Regex("nova\\w*c"),
        Regex("a\\d+cc?"),
    )
}
