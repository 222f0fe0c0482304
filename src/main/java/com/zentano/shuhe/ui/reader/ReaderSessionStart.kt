/*
 * Starts recording a reading session at the current chapter, offset and one-based page, unless the
 * epoch is stale or the activity is below STARTED.
 */
package com.zentano.shuhe.ui.reader

import androidx.lifecycle.Lifecycle
import com.zentano.shuhe.sync.ReadingSessionRecorder
import com.zentano.shuhe.sync.SessionPosition

internal suspend fun ReaderActivity.runReaderSession(
    epoch: Int,
    recorder: ReadingSessionRecorder,
) {
    fun cancelled() = epoch != sessionEpoch || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    if (cancelled()) return
    val index = viewModel.chapterIndex
    val pos =
        SessionPosition(
            chapter = viewModel.chapterIndex,
            offset = lastOffset,
            page = currentPage + 1,
            totalPages = totalPages,
        )
    recorder.start(index, pos, prefs)
    // The check is repeated after start, so a session begun just as the activity stopped or a
    // newer epoch began is finished at once.
    if (cancelled()) recorder.finish()
}
