/*
 * Reverts an applied resume only while the candidate is still current, the book is undeleted with
 * the same hash, and local progress still matches what was applied.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ShuheDatabase

internal suspend fun undoResume(applied: AppliedResume, context: Context, db: ShuheDatabase): Boolean {
    val candidate = applied.candidate
    if (!ReadingResume.current(context, candidate, false)) return false
    val hash = db.bookDao().findById(candidate.bookId)?.takeUnless { it.deletedAt != null }?.contentHash
    if (hash != candidate.hash) return false
    if (!ReadingResume.sameLocal(db.progressDao().find(candidate.bookId), applied.applied)) return false
    val previous = applied.previous
    if (previous == null) {
        db.progressDao().deleteForBook(candidate.bookId)
    } else {
        // The revision goes one past the applied row's, so the restore counts as a newer write.
        db.progressDao().upsert(previous.copy(localRevision = applied.applied.localRevision + 1, sourceKey = "resume:undo"))
    }
    check(ReadingResume.current(context, candidate, false))
    return true
}
