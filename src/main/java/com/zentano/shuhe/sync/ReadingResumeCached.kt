/*
 * Collects resume candidates for one book from previously pulled data already stored in the
 * database, without fetching anything. Reader-sync rows are used only when a target and its
 * account identity exist, a pull receipt for the book's hash is stored and the access check
 * passes; rows from this device itself are skipped. A single DAV candidate may then be added from
 * the stored DAV snapshot receipt. A missing DAV scope or receipt, or an unparsable snapshot,
 * returns just the reader candidates gathered so far.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun cachedResumeCandidates(
    context: Context,
    hash: String,
    baseline: ProgressEntity?,
    bookId: Long,
): List<ResumeCandidate> {
    val db = ShuheDatabase.get(context)
    val result = mutableListOf<ResumeCandidate>()
    val target = ReaderTargets.current(context)
    // Null when no target is configured or no identity is stored for its endpoint and fingerprint,
    // which skips the whole reader branch.
    val account = target?.let { db.readerSyncDao().identity(it.endpoint, it.fingerprint)?.accountUid }
    if (target != null && account != null) {
        val accountKey = target.accountKey(account)
        val scope = ResumePullScope.reader(target, accountKey)
        val receipt = db.syncPullReceiptDao().find("reader", scope, hash)
        if (
            receipt != null &&
            ReaderProgressSync.canAccess(context, db, target, accountKey, hash, baseline)
        ) {
            db.readerSyncDao().progressForBook(accountKey, hash).forEach { row ->
                val json = runCatching { JSONObject(row.payload) }.getOrNull() ?: return@forEach
                if (row.deviceUid != target.deviceUid && ReaderProgressWire.validate(json, hash)) {
                    result += ResumeCandidate(
                        bookId = bookId,
                        hash = hash,
                        deviceUid = row.deviceUid,
                        deviceName = if (json.isNull("device_name")) null else json.optString("device_name"),
                        spine = json.getInt("spine"),
                        offset = json.getInt("offset"),
                        percent = json.getInt("progress_ppm") / 1_000_000f,
                        observedAt = row.observedAtMs,
                        expectedLocal = baseline,
                        readerTarget = target,
                        partition = accountKey,
                        pullReceipt = receipt,
                    )
                }
            }
        }
    }
    val davFingerprint = SyncStore(context).fullFingerprint()
    val scope = ResumePullScope.dav(context, db, davFingerprint) ?: return result
    val receipt = db.syncPullReceiptDao().find("dav", scope, "*") ?: return result
    val rows = runCatching {
        val array = JSONArray(receipt.payload)
        (0 until array.length()).map { index ->
            SyncProgress.fromTrustedSnapshot(array.getJSONObject(index))
        }
    }.getOrNull() ?: return result
    SyncEngine(context).resumeCandidate(bookId, hash, davFingerprint, rows)
        ?.copy(expectedLocal = baseline, pullReceipt = receipt)
        ?.let(result::add)
    return result
}
