/*
 * Deletes one highlight by id, then reloads highlights and offers undo. A failing delete throws
 * before the refresh and the undo offer.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.HighlightEntity

internal class HighlightDeleteRunner(
  private val activity: ReaderActivity,
  private val target: HighlightEntity,
) {
  suspend fun run() {
    activity.viewModel.deleteHighlight(target.id)
    activity.refreshHighlights()
    activity.offerHighlightUndo(activity.getString(R.string.highlight_removed))
  }
}
