/*
 * Applies one page of a reader sync feed to local storage and, once the final page arrives, folds
 * staged progress into stored progress. Each row is matched to a live, eligible book by file hash.
 * Progress and feedback rows are staged as sync records, highlight rows go to
 * ReaderHighlightReconcile, and book rows set or clear an unavailable marker. Setting the marker
 * purges that book's data. On the last page, staged progress is merged by revision and a pull
 * receipt is written per touched book. A work marker and the new cursor follow, with checks before
 * and after against target changes.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ReaderProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncCursorEntity
import com.zentano.shuhe.data.db.SyncPullReceiptDao
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun syncReaderFeedPage(
    context: Context,
    target: ReaderTarget,
    db: ShuheDatabase,
    account: String,
    dao: SyncPullReceiptDao,
    scope: String,
    previous: SyncCursorEntity?,
    page: SyncPage.Page,
    key: String,
    onStage: (SyncStage) -> Unit,
    bootstrapped: Boolean,
) {
    currentCoroutineContext().ensureActive()
    // These checks run before any write, so a page fetched for another target, account or cursor
    // position throws IllegalStateException instead of being applied.
    check(ReaderTargets.current(context) == target)
    val binding = db.readerSyncDao().identity(target.endpoint, target.fingerprint)
    check(binding?.accountUid == account)
    // The stored cursor must still equal the one this page was requested from, so a second run
    // that already advanced it aborts this one.
    check(dao.cursor("reader", scope) == previous)
    for (index in 0 until page.rows.length()) {
        val row = page.rows.getJSONObject(index)
        val sha = row.getString("file_sha256")
        // Rows whose hash has no live local book are skipped and leave no record.
        val book = db.bookDao().liveByHash(sha) ?: continue
        if (!ReaderHighlightReconcile.eligible(db, key, book)) continue
        val value = row.getJSONObject("value")
        val uid = row.getString("entity_uid")
        // Books marked unavailable only accept further book rows.
        if (row.getString("kind") != "book" &&
            dao.record("reader-unavailable", scope, sha) != null
        ) continue
        when (row.getString("kind")) {
            "progress" -> {
                // Spine is bounded strictly and offset inclusively: with 12 chapters, spine 11
                // passes and 12 throws IllegalArgumentException, while offset may equal charCount.
                require(
                    value.getInt("spine") < book.chapterCount &&
                        value.getInt("offset") <= book.charCount,
                )
                // The key is hash:uid so the unavailable branch can drop all staged progress for a
                // book by prefix.
                dao.putRecord(
                    com.zentano.shuhe.data.db.SyncRecordEntity(
                        "reader-feed-progress",
                        scope,
                        "$sha:$uid",
                        value.toString(),
                    ),
                )
            }
            "highlight" ->
                ReaderHighlightReconcile.applyRows(
                    context, db, target, key, account, book,
                    JSONArray().put(value),
                )
            "feedback" ->
                dao.putRecord(
                    com.zentano.shuhe.data.db.SyncRecordEntity(
                        "reader-feedback", scope, uid, value.toString(),
                    ),
                )
            "book" ->
                if (row.getString("operation") == "unavailable") {
                    // The marker is written first, so later rows of this page for the same hash,
                    // other than book rows, are skipped. Then stored progress, matching feedback
                    // and staged progress are removed, and the receipt is reset to an empty array.
                    dao.putRecord(
                        com.zentano.shuhe.data.db.SyncRecordEntity(
                            "reader-unavailable", scope, sha, "true",
                        ),
                    )
                    db.readerSyncDao().clearProgressForBook(key, sha)
                    dao.records("reader-feedback", scope)
                        .filter { JSONObject(it.payload).optString("file_sha256") == sha }
                        .forEach { dao.deleteRecord(it.source, scope, it.recordKey) }
                    dao.put(
                        com.zentano.shuhe.data.db.SyncPullReceiptEntity(
                            "reader", scope, sha, System.currentTimeMillis(), "[]",
                        ),
                    )
                    dao.records("reader-feed-progress", scope)
                        .filter { it.recordKey.startsWith("$sha:") }
                        .forEach { dao.deleteRecord(it.source, scope, it.recordKey) }
                } else {
                    // Dropping the bootstrap record of a returning book makes its bootstrap
                    // payload no longer "done", which keeps the work marker pending below.
                    if (dao.record("reader-unavailable", scope, sha) != null) {
                        dao.deleteRecord("reader-bootstrap", scope, sha)
                    }
                    dao.deleteRecord("reader-unavailable", scope, sha)
                }
        }
    }
    if (!page.more) {
        val touched = linkedSetOf<String>()
        val pending = dao.records("reader-feed-progress", scope)
        if (pending.isNotEmpty()) {
            onStage(SyncStage(SyncStage.Phase.REFRESHING_PROGRESS, 0, pending.size))
        }
        var applied = 0
        pending.forEach { record ->
            val value = JSONObject(record.payload)
            val sha = value.getString("file_sha256")
            val book = db.bookDao().liveByHash(sha)
            if (book != null &&
                ReaderProgressSync.canAccess(context, db, target, key, sha)
            ) {
                /**
                 * The merge is per device: equal revisions overwrite, so an incoming revision of 5
                 * replaces a stored 5 but a 4 is ignored.
                 */
                val current = db.readerSyncDao().progressForBook(key, sha)
                    .firstOrNull { it.deviceUid == value.getString("device_uid") }
                if (current == null ||
                    value.getLong("client_revision") >= current.revision
                ) {
                    db.readerSyncDao().putProgress(
                        ReaderProgressEntity(
                            key, sha, value.getString("device_uid"),
                            value.getLong("client_revision"),
                            value.getLong("observed_at_ms"), value.toString(),
                        ),
                    )
                    touched += sha
                    applied++
                }
            }
            // Every staged record is deleted, whether it was applied, rejected by revision, or its
            // book was gone or inaccessible.
            dao.deleteRecord(record.source, scope, record.recordKey)
        }
        if (pending.isNotEmpty()) {
            onStage(SyncStage(SyncStage.Phase.REFRESHING_PROGRESS, applied, pending.size))
        }
        touched.forEach { sha ->
            val now = System.currentTimeMillis()
            // The receipt holds every stored progress payload for the book, not just the ones
            // applied here.
            val rows = db.readerSyncDao().progressForBook(key, sha)
            dao.put(
                com.zentano.shuhe.data.db.SyncPullReceiptEntity(
                    "reader", scope, sha, now, JSONArray(rows.map { JSONObject(it.payload) }).toString(),
                ),
            )
        }
    }
    // Keep the pending work marker until the final page is seen after bootstrap
    // and no accessible book still waits for its bootstrap to finish.
    val unresolved = db.bookDao().allIncludingDeleted().any {
        // Books without a content hash never hold the work marker open.
        val sha = it.contentHash ?: return@any false
        ReaderHighlightReconcile.eligible(db, key, it) &&
            ReaderProgressSync.canAccess(context, db, target, key, sha) &&
            dao.record("reader-bootstrap", scope, sha)?.payload != "done"
    }
    if (page.more || !bootstrapped || unresolved) {
        // The marker's payload is the current time plus one second.
        dao.putRecord(
            com.zentano.shuhe.data.db.SyncRecordEntity(
                "reader-feed-work", scope, "pending",
                (System.currentTimeMillis() + 1_000).toString(),
            ),
        )
    } else {
        dao.deleteRecord("reader-feed-work", scope, "pending")
    }
    dao.putCursor(
        com.zentano.shuhe.data.db.SyncCursorEntity(
            "reader", scope, page.epoch, page.through.toString(),
            page.last.toString(), page.cursor,
        ),
    )
    // This repeats the target check after all writes, so a switch during the page still surfaces
    // as an exception.
    currentCoroutineContext().ensureActive()
    check(ReaderTargets.current(context) == target)
}
