/*
 * Pulls progress for the hash from ReaderProgressSync and, when that returns non-null, returns the
 * cached resume candidates that have a readerTarget.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ProgressEntity
import java.util.concurrent.CancellationException

/** 从 ReaderProgressSync 拉取进度后，返回带 readerTarget 的续读候选。 */
internal suspend fun readerResumeCandidates(
    app: Context,
    hash: String,
    bookId: Long,
    baseline: ProgressEntity?,
): List<ResumeCandidate> = try {
    if (ReaderProgressSync.pull(app, hash) == null) emptyList() else
    ReadingResume.cached(app, bookId, hash, baseline)
        .filter { it.readerTarget != null }
} catch (e: CancellationException) {
    // Cancellation is rethrown, while any other exception gives an empty list.
    throw e
} catch (_: Exception) {
    emptyList()
}
