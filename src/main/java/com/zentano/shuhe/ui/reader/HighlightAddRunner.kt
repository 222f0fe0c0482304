/*
 * Adds a highlight for the current selection. It resolves the selection to a local range and saves
 * it through the view model along with the page, page count, font size and theme. On success it
 * stores the chosen color and style, clears the selection, reloads highlights and offers undo.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.R
import com.zentano.shuhe.data.HighlightPreferences
import com.zentano.shuhe.data.model.HighlightColor
import com.zentano.shuhe.data.model.HighlightStyle
import com.zentano.shuhe.ui.highlight.HighlightOverlap
import kotlin.coroutines.cancellation.CancellationException

internal class HighlightAddRunner(
  private val activity: ReaderActivity,
  private val selection: Selection,
  private val color: HighlightColor,
  private val style: HighlightStyle,
  private val preferences: HighlightPreferences,
) {
  suspend fun run() {
    val range =
      activity.localRange(selection) ?: run {
        activity.js("window.Shuhe && Shuhe.clearPreview()")
        activity.toast(R.string.selection_empty)
        return
      }
    val saved =
      runCatching {
        activity.viewModel.addHighlight(
          range.first,
          range.second,
          range.third,
          color.id,
          style.id,
          selection.text,
          activity.currentPage + 1,
          activity.totalPages,
          activity.prefs.fontSize,
          activity.prefs.theme,
        )
      }
    saved.exceptionOrNull()?.let { failure ->
      if (failure is CancellationException) throw failure
      activity.js("window.Shuhe && Shuhe.clearPreview()")
      activity.toast(
        if (failure is HighlightOverlap.Rejected) {
          R.string.highlight_overlap
        } else {
          R.string.highlight_save_failed
        }
      )
    }
    if (saved.isSuccess) {
      preferences.save(color, style)
      activity.js("window.Shuhe && Shuhe.clearSelection()")
      activity.refreshHighlights()
      activity.recorder?.onHighlightAdded()
      activity.offerHighlightUndo(activity.getString(R.string.highlight_added))
    }
  }
}
