/*
 * Applies a resume candidate to local reading progress only when the candidate is still current,
 * the book is not deleted and its content hash matches, and local progress equals what the
 * candidate expected. It then upserts the new progress and may delete a pending progress entry for
 * the configured reader target.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase

internal suspend fun applyResumeBlock(
    context: Context,
    c: ResumeCandidate,
    db: ShuheDatabase,
): AppliedResume? {
    if (!ReadingResume.current(context, c)) return null
    val live = db.bookDao().findById(c.bookId)?.takeIf { it.deletedAt == null }?.contentHash
    // A deleted book is treated like a missing one, so its hash is null here.
    if (live != c.hash) return null
    val before = db.progressDao().find(c.bookId)
    if (!ReadingResume.sameLocal(before, c.expectedLocal)) return null
    // The revision goes one past the expected local row, so 4 becomes 5, or is 1 when no local row
    // was expected.
    val next = ProgressEntity(
        bookId = c.bookId,
        spineIndex = c.spine,
        charOffset = c.offset,
        percent = c.percent,
        updatedAt = c.observedAt,
        localRevision = c.expectedLocal?.localRevision?.plus(1) ?: 1,
        sourceKey = "resume:${c.partition ?: c.davFingerprint}:${c.deviceUid}",
    )
    db.progressDao().upsert(next)
    val target = c.clearReaderTarget
    val partition = c.clearReaderPartition
    if (target != null && partition != null &&
        ReaderTargets.configured(context) == target
    ) {
        // Only clear the pending progress entry when the book and the identity still belong to this partition.
        val owner = db.readerSyncDao().bookOwner(c.hash)
        if (owner?.partitionKey == partition) {
            val account = db.readerSyncDao()
                .identity(target.endpoint, target.fingerprint)
                ?.accountUid
                ?.let(target::accountKey)
            if (account == partition) db.readerSyncDao().pending(
                partition,
                "progress",
                "${c.hash}:${target.deviceUid}",
            )?.let { row ->
                db.readerSyncDao().deleteIfRevision(row.id, row.revision)
            }
        }
    }
    // Currency is checked again after the writes, and a failed check throws IllegalStateException.
    check(ReadingResume.current(context, c, false))
    return AppliedResume(c, c.expectedLocal, next)
}
