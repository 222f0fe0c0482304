/*
 * Resolves the icon that StyleSwatchRow shows for each line style; the when lists every
 * HighlightStyle entry with no else branch, so a new entry won't compile until it gets an icon
 * here.
 */
package com.zentano.shuhe.ui.common

import androidx.annotation.DrawableRes
import com.zentano.shuhe.R
import com.zentano.shuhe.data.model.HighlightStyle

/** Maps each [HighlightStyle] to the drawable of its line icon. */
internal object HighlightIcons {
    @DrawableRes
    fun iconFor(style: HighlightStyle): Int =
        when (style) {
            HighlightStyle.SOLID -> R.drawable.ic_line_solid
            HighlightStyle.WAVY -> R.drawable.ic_line_wavy
            HighlightStyle.DASHED -> R.drawable.ic_line_dashed
            HighlightStyle.DOTTED -> R.drawable.ic_line_dotted
        }
}
