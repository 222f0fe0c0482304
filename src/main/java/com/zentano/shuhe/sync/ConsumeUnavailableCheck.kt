/*
 * Consumes a captured pull receipt: only while the target is current, the account key matches, the
 * stored receipt is unchanged and its file hash is known does it drop matching feedback and the
 * receipt.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncRecordEntity
import org.json.JSONObject

internal suspend fun consumeUnavailableCheck(db: ShuheDatabase, target: ReaderTarget, context: Context, key: String, captured: SyncRecordEntity): Boolean {
    val sync = db.syncPullReceiptDao()
    val identity = db.readerSyncDao().identity(target.endpoint, target.fingerprint)
    if (ReaderTargets.current(context) != target || identity == null || target.accountKey(identity.accountUid) != key) return false
    // Data-class equality with the captured record rejects any receipt rewritten since capture,
    // such as one with a new payload.
    if (sync.record(captured.source, captured.scopeKey, captured.recordKey) != captured) return false
    val hash = JSONObject(captured.payload).getString("file_sha256"); if (!ReaderFeedbackSync.matchesKnownHash(db, key, captured.recordKey, hash)) return false
    // Feedback is deleted only if it still carries this hash, so feedback for another file hash
    // stays.
    val feedback = db.readerSyncDao().feedback(key, captured.recordKey); if (feedback?.fileSha256 == hash) db.readerSyncDao().deleteFeedback(key, captured.recordKey)
    sync.deleteRecord(captured.source, captured.scopeKey, captured.recordKey); return true
}
