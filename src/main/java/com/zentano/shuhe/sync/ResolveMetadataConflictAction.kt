/*
 * Settles one queued book-metadata edit that is marked as conflicting, within a single Room
 * transaction. The configured reader target and its stored identity select the account partition,
 * and the outbox row must still match that partition, the expected revision and the conflict's
 * etag. Keeping local rewrites and requeues the row, while keeping cloud writes the conflict's
 * metadata into the live book, stamps the ack and deletes the row. A sync request follows only a
 * committed requeue.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * expectedRevision and expectedEtag must match the stored row and its conflict record, so a
 * request made against an older state changes nothing.
 */
internal class ResolveMetadataConflictAction(
    private val context: Context,
    private val keepCloud: Boolean,
    private val id: Long,
    private val expectedRevision: Long,
    private val expectedEtag: String,
) {
    /**
     * Resolves a pending book metadata conflict for the configured account.
     * Keeping the cloud version applies the cloud metadata to the local book,
     * records the cloud etag on the ack and drops the queued edit; keeping the
     * local version requeues the edit against the cloud etag and requests a sync.
     * Returns whether the conflict was resolved.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val target = ReaderTargets.configured(context) ?: return false
        val db = ShuheDatabase.get(context)
        val dao = db.readerSyncDao()
        val identity = dao.identity(target.endpoint, target.fingerprint) ?: return false
        val accountUid = identity.accountUid
        val accountKey = target.accountKey(accountUid)
        var resolved = false
        db.withTransaction {
            // Every early return below leaves resolved false and writes nothing.
            val item = dao.pendingById(id) ?: return@withTransaction
            if (item.partitionKey != accountKey || item.kind != "book_metadata" ||
                item.revision != expectedRevision) return@withTransaction
            val conflict = item.conflictJson
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: return@withTransaction
            // optString gives an empty string for a missing key, so without the blank check an
            // empty expected etag would match a conflict that has none.
            if (conflict.optString("metadata_etag") != expectedEtag || expectedEtag.isBlank()) {
                return@withTransaction
            }
            val cloudMetadata = conflict.optJSONObject("metadata") ?: return@withTransaction
            if (!keepCloud) {
                // The payload now carries the cloud etag as its expected etag. client_revision is
                // only bumped when it is already present, for example from 4 to 5 alongside the
                // row revision.
                val payload = JSONObject(item.payload).apply {
                    remove("expected_metadata")
                    put("expected_metadata_etag", expectedEtag)
                    if (has("client_revision")) put("client_revision", item.revision + 1)
                }
                // Clearing retryAt, attempts and the blocked and conflict fields leaves the row
                // free of its earlier backoff and block state.
                dao.putOutbox(
                    item.copy(
                        revision = item.revision + 1,
                        payload = payload.toString(),
                        updatedAt = System.currentTimeMillis(),
                        retryAt = 0L,
                        blockedReason = null,
                        conflictJson = null,
                        blockedCode = null,
                        attempts = 0,
                    )
                )
                resolved = true
                return@withTransaction
            }

            val bookDao = db.bookDao()
            val current = bookDao.liveByHash(item.fileSha256) ?: return@withTransaction
            val title = cloudMetadata.metadataString("title") ?: return@withTransaction
            if (title.isBlank()) return@withTransaction
            // Keeps the new timestamp strictly after the stored one: a clock reading of 1000 with
            // updatedAt 1200 gives 1201.
            val now = maxOf(System.currentTimeMillis(), current.updatedAt + 1)
            bookDao.updateInfo(
                id = current.id,
                title = title,
                author = cloudMetadata.metadataString("author"),
                publisher = cloudMetadata.metadataString("publisher"),
                publishedDate = cloudMetadata.metadataString("published_date"),
                identifier = cloudMetadata.metadataString("identifier"),
                language = cloudMetadata.metadataString("language"),
                description = cloudMetadata.metadataString("description"),
                ts = now,
            )
            // The etag is recorded only if an ack row already exists; none is created here.
            dao.ack(accountKey, "book", item.fileSha256)?.let {
                dao.putAck(it.copy(metadataEtag = expectedEtag, updatedAt = System.currentTimeMillis()))
            }
            // The delete is conditional on the revision, so it matches the row that was checked
            // above.
            dao.deleteIfRevision(item.id, item.revision)
            resolved = true
        }
        // This runs after the transaction has committed, and only on the requeue path.
        if (resolved && !keepCloud) ReaderSyncScheduler.request(context)
        return resolved
    }

    // A JSON null yields null instead of the string "null".
    private fun JSONObject.metadataString(name: String): String? =
        if (isNull(name)) null else optString(name)
}
