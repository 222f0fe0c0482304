/*
 * Saves a new color and style for an existing highlight only after the previous save job finishes,
 * so writes land in request order. The shared write state holds the latest requested choice and
 * the last persisted one. Only a run that still matches the latest request updates the pen
 * preferences and refreshes. A failed run rolls the pickers back to the persisted choice.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.R
import com.zentano.shuhe.data.HighlightPreferences
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.model.HighlightColor
import com.zentano.shuhe.data.model.HighlightStyle
import com.zentano.shuhe.ui.common.ColorSwatchRow
import com.zentano.shuhe.ui.common.StyleSwatchRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class HighlightSaveRunner(
  private val previous: Job?,
  private val activity: ReaderActivity,
  private val target: HighlightEntity,
  private val color: HighlightColor,
  private val style: HighlightStyle,
  private val state: ReaderActivity.HighlightStyleWriteState,
  private val requested: Pair<String, String>,
  private val restoringChoice: Ref.BooleanRef,
  private val colorRow: ColorSwatchRow,
  private val styleRow: StyleSwatchRow,
  private val pen: HighlightPreferences,
) {
  suspend fun run() {
    previous?.join()
    try {
      activity.viewModel.updateColorAndStyle(target.id, color.id, style.id)
      activity.offerHighlightUndo(activity.getString(R.string.highlight_saved))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      restoreChoice()
      return
    }
    // Recorded even when superseded, so a later failure restores to this stored value.
    state.persisted = requested
    if (state.requested == requested) {
      pen.save(color, style)
      activity.refreshHighlights()
    }
  }

  // Rolls the pickers back to the last persisted choice, unless a newer request has superseded this one.
  private suspend fun restoreChoice() {
    if (state.requested != requested) return
    state.requested = state.persisted
    // The flag is true only while the rows are reselected, and finally clears it even if select
    // throws.
    restoringChoice.element = true
    try {
      colorRow.select(HighlightColor.fromId(state.persisted.first))
      styleRow.select(HighlightStyle.fromId(state.persisted.second))
    } finally {
      restoringChoice.element = false
    }
    pen.save(colorRow.picked, styleRow.picked)
    activity.refreshHighlights()
    activity.toast(R.string.highlight_save_failed)
  }
}
