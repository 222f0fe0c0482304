/*
 * Undoes a highlight change by token, then refreshes highlights on success or shows an unavailable
 * toast otherwise.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.R
import com.zentano.shuhe.sync.HighlightUndo

internal suspend fun ReaderActivity.applyHighlightUndo(token: HighlightUndo.Token) {
    if (viewModel.undoHighlight(token)) refreshHighlights() else toast(R.string.highlight_undo_unavailable)
}
