package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.data.HighlightPreferences
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.ui.common.ColorSwatchRow
import com.zentano.shuhe.ui.common.StyleSwatchRow
import kotlin.jvm.internal.Ref

/**
 * Holds the swatch rows, highlight, write state, activity and preferences so the saveHighlight
 * helper can run later with them. The BooleanRef is shared, so the helper's writes reach every
 * holder.
 */
public class ReaderActivityExternalSyntheticLambda93(public val colorSwatchRow: ColorSwatchRow, public val styleSwatchRow: StyleSwatchRow, public val highlightEntity: HighlightEntity, public val highlightStyleWriteState: ReaderActivity.HighlightStyleWriteState, public val readerActivity: ReaderActivity, public val booleanRef: Ref.BooleanRef, public val highlightPreferences: HighlightPreferences) : () -> Any? {
    override fun invoke(): Any? {
        return ReaderActivity.`saveHighlight$lambda$10$lambda$9`(colorSwatchRow, styleSwatchRow, highlightEntity, highlightStyleWriteState, readerActivity, booleanRef, highlightPreferences)
    }
}
