/*
 * Classifies reader input into page-turn decisions. A horizontal tap position maps to a zone. A
 * tap hit type or a selection state decides whether a touch may turn the page. Hardware keys map
 * to -1, 0 or 1.
 */
package com.zentano.shuhe.ui.reader

import android.view.KeyEvent

object ReaderInput {
    enum class TapZone { PREV, NEXT, MIDDLE }

    const val EDGE_RATIO = 0.24f
    const val TURN_PREV = -1
    const val TURN_NONE = 0
    const val TURN_NEXT = 1
    const val HIT_NONE = ""
    const val HIT_LINK = "link"
    const val HIT_MARK = "mark"
    const val HIT_SELECTION = "selection"

    fun tapZone(ratio: Float): TapZone =
        when {
            ratio.isNaN() -> TapZone.MIDDLE
            ratio < 0f || ratio > 1f -> TapZone.MIDDLE
            // With EDGE_RATIO 0.24, a ratio of 0.2 gives PREV, 0.8 gives NEXT (0.8 >= 0.76) and
            // 0.5 gives MIDDLE; NaN and out-of-range ratios also give MIDDLE.
            ratio <= EDGE_RATIO -> TapZone.PREV
            ratio >= 1f - EDGE_RATIO -> TapZone.NEXT
            else -> TapZone.MIDDLE
        }

    fun hitDisablesPageTurn(raw: String?): Boolean =
        when (raw?.trim('"').orEmpty()) {
            HIT_LINK, HIT_MARK, HIT_SELECTION -> true
            else -> false
        }

    fun handlesUpAsPageGesture(
        wasSelecting: Boolean,
        selectionAtTouchDown: Boolean,
        hasSelection: Boolean,
    ): Boolean = !wasSelecting && !selectionAtTouchDown && !hasSelection

    fun pageTurn(keyCode: Int): Int =
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> TURN_PREV
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_SPACE,
            -> TURN_NEXT
            KeyEvent.KEYCODE_PAGE_UP -> TURN_PREV
            KeyEvent.KEYCODE_PAGE_DOWN -> TURN_NEXT
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_LEFT,
            -> TURN_PREV
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            -> TURN_NEXT
            else -> TURN_NONE
        }
}
