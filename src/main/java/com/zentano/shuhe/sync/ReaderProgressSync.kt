/*
 * Queues, checks and acknowledges reading-position records for a reader target, keyed by account
 * partition and book content hash. enqueue works out ownership of the book, queues the book once,
 * then writes a progress payload whose revision sits one above every revision already seen for the
 * book and device. backfill replays stored local positions that were never sent or that moved
 * after their last acknowledgement. accept checks a one-result server receipt before applying it
 * in a transaction. birthProof, matchesObservation and hasNewLocalMove read the payload's
 * underscore fields to decide whether this device recorded a position for a partition.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.os.Build
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ReaderBookOwnerEntity
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderProgressCounterEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.format.BookSourceFactory
import kotlin.comparisons.maxOf
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object ReaderProgressSync {
    /**
     * Held only by pullVerified, so verified pulls run one at a time in this process; pull does
     * not take it.
     */
    private val pullMutex = Mutex()

    /**
     * Returns without queuing anything when there is no target or the book has no content hash.
     */
    suspend fun enqueue(context: Context, db: ShuheDatabase, book: BookEntity, position: ProgressEntity, ppm: Int, birthTarget: ReaderTarget? = ReaderTargets.configured(context)) {
        val localTarget = birthTarget ?: return
        val bookHash = book.contentHash ?: return
        // accountKey is the partition every row below is written under; a non-null
        // previousLocalKey decides whether the book is claimed.
        val (accountKey, previousLocalKey) = ReaderTargets.partition(db, localTarget)
        val sync = db.readerSyncDao()
        val owner = sync.bookOwner(bookHash)?.partitionKey
        val progress = db.progressDao().find(book.id)
        // The stored progress must equal the position, chapter pagination aside.
        val isCurrentLocalBirth = position.localRevision > 0 && position.sourceKey == "local:$accountKey:${localTarget.deviceUid}" && progress?.copy(chapterPage = null, chapterTotalPages = null) == position.copy(chapterPage = null, chapterTotalPages = null)
        // Unless the position is a current local birth, the book must already be owned by
        // accountKey; an unowned book or one owned by another partition stops here.
        if (owner != null && owner != accountKey && !isCurrentLocalBirth) return
        if (owner == null && !isCurrentLocalBirth) return
        // Only an unowned book with a previous local partition is claimed; a local birth without
        // previousLocalKey continues unclaimed.
        if (owner == null && previousLocalKey != null && isCurrentLocalBirth) {
            sync.claimBook(ReaderBookOwnerEntity(bookHash, accountKey, true))
        }
        val queue = ReaderSyncQueue(context)
        // The book record is queued only when this partition has neither an acknowledgement nor a
        // pending row for it.
        if (sync.ack(accountKey, "book", bookHash) == null && sync.pending(accountKey, "book", bookHash) == null) {
            queue.enqueueBookInTransaction(localTarget, book, position.updatedAt, null)
        }
        if (previousLocalKey != null && sync.bookOwner(bookHash)?.partitionKey != accountKey && !isCurrentLocalBirth) return
        // The key joins the book hash and the device uid, so each device keeps its own revision
        // sequence per book.
        val pairKey = "$bookHash:${localTarget.deviceUid}"
        val existing = sync.pending(accountKey, "progress", pairKey)
        val acked = sync.ack(accountKey, "progress", pairKey)
        val counter = sync.progressCounter(accountKey, pairKey)
        // For example, pending 3, acked revision 5, server version 7 and counter 6 give 8; the
        // counter keeps revisions rising after pending and ack rows are gone.
        val revision = maxOf(existing?.revision ?: 0, acked?.revision ?: 0, acked?.serverVersion ?: 0, counter?.revision ?: 0) + 1
        // Revisions stay within 2^53 - 1.
        check(revision <= ReaderProgressWire.MAX_REVISION)
        // The counter is stored before the row is queued, so a later call never reuses this
        // revision.
        sync.putProgressCounter(ReaderProgressCounterEntity(accountKey, pairKey, revision))
        // Missing pagination and device name become JSON null; the local-move fields are filled
        // only for a local birth, which is what birthProof later looks for.
        val payload = JSONObject().put("file_sha256", bookHash).put("client_revision", revision).put("spine", position.spineIndex).put("offset", position.charOffset).put("progress_ppm", ppm).put("observed_at_ms", position.updatedAt).put("chapter_page", position.chapterPage ?: JSONObject.NULL).put("chapter_total_pages", position.chapterTotalPages ?: JSONObject.NULL).put("_device_name", ReaderProgressWire.deviceName(Build.MODEL ?: "") ?: JSONObject.NULL).put("_device_uid", localTarget.deviceUid).put("_local_move_partition", if (isCurrentLocalBirth) accountKey else JSONObject.NULL).put("_local_move_revision", if (isCurrentLocalBirth) position.localRevision else JSONObject.NULL).toString()
        // The revision stored with the row is what accept compares against the receipt's
        // client_revision.
        queue.putInTransaction(localTarget, accountKey, previousLocalKey, "progress", pairKey, bookHash, payload, position.updatedAt + 1_000, revision)
    }

    /**
     * True only when the payload names the writer, names the key as its local-move or verified
     * partition, and has a local-move revision above zero; a missing revision counts as 0.
     */
    internal fun birthProof(payload: JSONObject, key: String, writer: String): Boolean =
        payload.optString("_device_uid") == writer &&
            (payload.optString("_local_move_partition") == key || payload.optString("_verified_partition") == key) &&
            (ReaderWire.integer(payload.opt("_local_move_revision")) ?: 0) > 0

    /**
     * Adds to birthProof an exact match of source key, local revision, spine, offset and observed
     * time; any missing integer field makes it return false.
     */
    internal fun matchesObservation(position: ProgressEntity, payload: JSONObject, key: String, writer: String): Boolean {
        return birthProof(payload, key, writer) &&
            position.sourceKey == "local:$key:$writer" &&
            position.localRevision == (ReaderWire.integer(payload.opt("_local_move_revision")) ?: return false) &&
            position.spineIndex.toLong() == (ReaderWire.integer(payload.opt("spine")) ?: return false) &&
            position.charOffset.toLong() == (ReaderWire.integer(payload.opt("offset")) ?: return false) &&
            position.updatedAt == (ReaderWire.integer(payload.opt("observed_at_ms")) ?: return false)
    }

    /**
     * Returns false while a reader-unavailable receipt exists for this scope and hash; unowned
     * books, books owned by key, or books acked in key pass at once.
     */
    internal suspend fun canAccess(context: Context, db: ShuheDatabase, target: ReaderTarget, key: String, hash: String, expected: ProgressEntity? = null): Boolean {
        if (db.syncPullReceiptDao().record("reader-unavailable", ResumePullScope.reader(target, key), hash) != null) return false
        val sync = db.readerSyncDao()
        val owner = sync.bookOwner(hash)?.partitionKey ?: return true
        if (owner == key || sync.ack(key, "book", hash) != null) return true
        val book = db.bookDao().liveByHash(hash) ?: return false
        val position = expected ?: db.progressDao().find(book.id) ?: return false
        val pairKey = "$hash:${target.deviceUid}"
        // A pending payload is checked before the acknowledged snapshot; with neither, access is
        // refused.
        val payload = JSONObject(sync.pending(key, "progress", pairKey)?.payload ?: sync.ack(key, "progress", pairKey)?.localSnapshot ?: return false)
        return matchesObservation(position, payload, key, target.deviceUid)
    }

    /**
     * For example, an acknowledged snapshot with local-move revision 4 and a position at local
     * revision 5 returns true; an unreadable snapshot returns false.
     */
    internal fun hasNewLocalMove(position: ProgressEntity, ack: ReaderAckEntity?, key: String, writer: String): Boolean {
        if (position.sourceKey != "local:$key:$writer" || position.localRevision <= 0) return false
        if (ack == null) return true
        val acknowledged = ack.localSnapshot?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return false
        return birthProof(acknowledged, key, writer) && position.localRevision > (ReaderWire.integer(acknowledged.opt("_local_move_revision")) ?: return false)
    }

    suspend fun backfill(context: Context, db: ShuheDatabase, target: ReaderTarget, key: String) {
        val sync = db.readerSyncDao()
        // When the first account is this partition, older device-scoped sources and matching
        // reading sessions also count as this device's own positions.
        val hadPreviousAccount = sync.initialAccount()?.partitionKey == key
        val sessions = db.readingSessionDao().all()
        db.progressDao().all().forEach { position ->
            coroutineContext.ensureActive()
            // A changed target ends the whole backfill, not just this position.
            if (ReaderTargets.current(context) != target) return
            val book = db.bookDao().findById(position.bookId) ?: return@forEach
            val bookHash = book.contentHash ?: return@forEach
            if (sync.bookOwner(bookHash)?.partitionKey != key) return@forEach
            val pairKey = "$bookHash:${target.deviceUid}"
            // Positions already pending, or acknowledged with no newer local move, are skipped.
            if (sync.pending(key, "progress", pairKey) != null) return@forEach
            val ack = sync.ack(key, "progress", pairKey)
            if (ack != null && !hasNewLocalMove(position, ack, key, target.deviceUid)) return@forEach
            val ownLegacyCoordinate = position.sourceKey == "local:$key:${target.deviceUid}" || (hadPreviousAccount && position.sourceKey == "local:device:${target.deviceUid}")
            // A position without source may still be ours if a local session on this device ended right there.
            val ownBootstrapSession = hadPreviousAccount && position.sourceKey == null && !NoteStore(context).writerWasRestored && sessions.any {
                // The session must be local, from this model and book, have turned a page or
                // visited a chapter, end at the same spine and offset, and be updated within 5
                // seconds of the position.
                !it.remote && it.device == Build.MODEL && it.bookHash == bookHash && (it.pagesTurned > 0 || it.chaptersVisited > 0) && it.endChapter == position.spineIndex && it.endOffset == position.charOffset && kotlin.math.abs(it.updatedAt - position.updatedAt) <= 5_000
            }
            if (!ownLegacyCoordinate && !ownBootstrapSession) return@forEach
            // Times outside 1_000 to 2_147_483_647_000 ms are skipped, keeping them at least one
            // second and within a signed 32-bit count of seconds.
            if (position.updatedAt < 1_000 || position.updatedAt > 2_147_483_647L * 1_000) return@forEach
            // Out-of-range spine or offset fails require, and that failure or any error opening
            // the source yields null and skips the position.
            val ppm = runCatching {
                BookSourceFactory.open(book).use { source ->
                    require(position.spineIndex in 0 until source.spineCount)
                    require(position.charOffset in 0..source.chapterText(position.spineIndex).length)
                    ReaderProgressWire.ppm(source.charCountBefore(position.spineIndex).toLong(), position.charOffset, source.totalCharCount.toLong())
                }
            }.getOrNull() ?: return@forEach
            // Each position is written in its own transaction, so earlier positions stay recorded
            // if a later one fails.
            db.withTransaction { backfillProgress(sync, key, pairKey, context, target, db, book, position, ppm) }
        }
    }

    suspend fun accept(context: Context, db: ShuheDatabase, row: ReaderOutboxEntity, data: JSONObject, key: String, target: ReaderTarget) {
        // A receipt must hold exactly one result whose hash and client revision match the outbox
        // row; any mismatch throws.
        val results = data.optJSONArray("results") ?: throw ReaderApiException(0, "阅读位置回执缺失", true)
        if (results.length() != 1) throw ReaderApiException(0, "阅读位置回执数量错误", true)
        val result = results.getJSONObject(0)
        if (result.optString("file_sha256") != row.fileSha256) throw ReaderApiException(0, "阅读位置回执不匹配", true)
        val revision = ReaderWire.integer(result.opt("client_revision"))
        if (revision != row.revision) throw ReaderApiException(0, "阅读位置回执不匹配", true)
        val status = result.optString("status")
        val accepted = ReaderWire.integer(result.opt("accepted_revision")) ?: throw ReaderApiException(0, "阅读位置回执修订必须为整数", true)
        val current = result.optJSONObject("current")
        // For these four statuses the accepted revision must lie in 1 to MAX_REVISION and current
        // must be present, valid and carry that same revision; other statuses skip this check.
        if (status in setOf("applied", "duplicate", "stale", "conflict") && (accepted !in 1..ReaderProgressWire.MAX_REVISION || current == null || !ReaderProgressWire.validate(current, row.fileSha256, target.deviceUid) || current.optLong("client_revision") != accepted)) {
            throw ReaderApiException(0, "阅读位置确认无效", true)
        }
        db.withTransaction { acceptProgress(context, target, db, row, key, status, accepted, current) }
    }

    /**
     * Delegates straight to pullProgress without taking pullMutex.
     */
    suspend fun pull(context: Context, hash: String): Pair<ReaderTarget, String>? = pullProgress(context, hash)

    internal suspend fun pullVerified(context: Context, hash: String, target: ReaderTarget, account: String, client: ReaderGateway): Pair<ReaderTarget, String>? = pullMutex.withLock {
        verifiedPullStates(client, context, target, account, hash)
    }
}
