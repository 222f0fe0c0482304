/*
 * Throttles drag positions so each scheduled frame delivers one move carrying only the latest
 * point. begin starts a drag for a document, update records the point and schedules a frame only
 * if none is queued, and end cancels any queued frame and reports finish. document is -1 while
 * idle, which makes update a no-op.
 */
package com.zentano.shuhe.ui.reader

internal class SelectionDragDelivery(
    private val schedule: (Runnable) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val move: (document: Int, x: Float, y: Float) -> Unit,
    private val finish: (document: Int, point: Pair<Float, Float>?) -> Unit,
) {
    private var frame: Runnable? = null
    private var pending: Pair<Float, Float>? = null
    var document = -1
        private set

    fun begin(document: Int) {
        reset()
        this.document = document
    }

    fun update(x: Float, y: Float) {
        if (document < 0) return
        pending = x to y
        if (frame != null) return
        val targetDocument = document
        // Coalesces moves into one scheduled frame; stale frames are ignored.
        val runnable = object : Runnable {
            override fun run() {
                if (frame !== this || document != targetDocument) return
                frame = null
                val point = pending ?: return
                pending = null
                move(targetDocument, point.first, point.second)
            }
        }
        frame = runnable
        schedule(runnable)
    }

    fun end(point: Pair<Float, Float>? = null) {
        val activeDocument = document
        reset()
        // Captured before reset, so a second end call finishes nothing.
        if (activeDocument >= 0) finish(activeDocument, point)
    }

    fun reset() {
        frame?.let(cancel)
        frame = null
        pending = null
        document = -1
    }
}
