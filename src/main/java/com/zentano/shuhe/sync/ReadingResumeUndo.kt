package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ShuheDatabase

/**
 * Returns false without writing if the book is gone, its hash changed, or local progress moved
 * after the resume.
 */
internal suspend fun undoResume(applied: AppliedResume, context: Context, db: ShuheDatabase): Boolean {
    val target = applied.candidate
    if (!ReadingResume.current(context, target, false)) return false
    val hash = db.bookDao().findById(target.bookId)?.takeUnless { it.deletedAt != null }?.contentHash
    if (hash != target.hash) return false
    if (!ReadingResume.sameLocal(db.progressDao().find(target.bookId), applied.applied)) return false
    val previous = applied.previous
    if (previous == null) {
        db.progressDao().deleteForBook(target.bookId)
    } else {
        // Going one past the applied revision keeps the restored row newer.
        db.progressDao().upsert(previous.copy(localRevision = applied.applied.localRevision + 1, sourceKey = "resume:undo"))
    }
    check(ReadingResume.current(context, target, false))
    return true
}
