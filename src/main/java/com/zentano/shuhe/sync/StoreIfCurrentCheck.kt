/*
 * Restores or clears a feedback snapshot only if the target is current, the highlight belongs to
 * the key's partition and active feedback exists for its file hash, returning whether it wrote.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ReaderFeedbackCandidate
import com.zentano.shuhe.data.db.ReaderFeedbackEntity
import com.zentano.shuhe.data.db.ShuheDatabase

internal suspend fun storeIfCurrentCheck(context: Context, target: ReaderTarget, db: ShuheDatabase, candidate: ReaderFeedbackCandidate, key: String, snapshot: ReaderFeedbackEntity?): Boolean {
    if (ReaderTargets.current(context) != target) return false
    val sync = db.readerSyncDao()
    val current = sync.highlightOwner(candidate.highlightUid)
    // An unknown highlight yields null, which never equals the key, so it returns false.
    if (current?.partitionKey != key) return false
    if (!sync.hasActiveFeedbackHighlight(key, candidate.highlightUid, candidate.fileSha256)) return false
    // A null snapshot deletes the feedback row; any other snapshot is written back as the row.
    if (snapshot == null) sync.deleteFeedback(key, candidate.highlightUid) else sync.putFeedback(snapshot)
    return true
}
