/*
 * Persists the chosen highlight color and style in a private SharedPreferences file and reads them
 * again on each get.
 */
package com.zentano.shuhe.data

import android.content.Context
import android.content.SharedPreferences
import com.zentano.shuhe.data.model.HighlightColor
import com.zentano.shuhe.data.model.HighlightStyle

class HighlightPreferences(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("highlight_preferences", Context.MODE_PRIVATE),
    )

    /**
     * A missing key passes null to fromId, which then decides the default.
     */
    val color: HighlightColor
        get() = HighlightColor.fromId(prefs.getString(KEY_COLOR, null))

    val style: HighlightStyle
        get() = HighlightStyle.fromId(prefs.getString(KEY_STYLE, null))

    fun save(color: HighlightColor, style: HighlightStyle) {
        // apply() writes to disk asynchronously, but the in-memory values that the getters read
        // update at once.
        prefs.edit().putString(KEY_COLOR, color.id).putString(KEY_STYLE, style.id).apply()
    }

    private companion object {
        const val KEY_COLOR = "color"
        const val KEY_STYLE = "style"
    }
}
