package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.data.HighlightPreferences
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.ui.common.ColorSwatchRow
import com.zentano.shuhe.ui.common.StyleSwatchRow
import kotlin.jvm.internal.Ref

/**
 * Holds the swatch rows, highlight, write state, activity and preferences so the onEditorPick
 * helper can run later with them. The BooleanRef is shared, so the helper's writes reach every
 * holder.
 */
public class HighlightEditorPick(public val colorRow: ColorSwatchRow, public val styleRow: StyleSwatchRow, public val target: HighlightEntity, public val state: ReaderActivity.HighlightStyleWriteState, public val activity: ReaderActivity, public val restoringChoice: Ref.BooleanRef, public val preferences: HighlightPreferences) : () -> Any? {
    override fun invoke(): Any? {
        return ReaderActivity.onEditorPick(colorRow, styleRow, target, state, activity, restoringChoice, preferences)
    }
}
