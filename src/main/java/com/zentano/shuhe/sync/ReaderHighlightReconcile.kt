/*
 * Pulls highlight snapshots from a reader gateway book by book for one partition key and applies
 * them to the local Room database, resuming across runs. run builds a round of eligible books'
 * content hashes, persisted through NoteStore and rotated to start at the saved checkpoint book,
 * then pages through each book with an after_uid cursor. Every page is validated row by row and
 * applied in one transaction, after which the page cursor and next book are checkpointed under
 * SyncConfiguration.lock. A changed reader target or a failed save ends the run with incomplete
 * set.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlin.jvm.internal.Ref
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

object ReaderHighlightReconcile {
    /**
     * changed and issues are summed from applyRows over every page; incomplete tells the caller
     * that work remains or the run was cut short.
     */
    data class Result(val changed: Int, val issues: Int, val incomplete: Boolean)

    suspend fun run(
        context: Context,
        db: ShuheDatabase,
        target: ReaderTarget,
        key: String,
        account: String,
        client: ReaderGateway,
        onWork: () -> Unit = {},
    ): Result {
        val store = NoteStore(context)
        // Sorting by id gives a stable order for the rotation below.
        val books = db.bookDao().allIncludingDeleted().filter { eligible(db, key, it) }
            .sortedBy { it.id }
        if (books.isNotEmpty()) onWork()
        // If two books share a content hash, associateBy keeps the later one, the one with the
        // higher id.
        val booksByHash = books.associateBy { it.contentHash!! }
        val persistedRound = store.reconcileRound(key)
        val lastStart = store.restoreCheckpoint("$key:reconcile-order", "book")
        // indexOfFirst gives -1 for an unknown or missing checkpoint, so the rotation then starts
        // at the first book; with books A, B, C and checkpoint B the new round is B, C, A.
        val firstIndex = books.indexOfFirst { it.contentHash == lastStart }.coerceAtLeast(0)
        // An unfinished round that was persisted is resumed; only an absent or empty one starts a
        // fresh round.
        val initialRound = persistedRound?.takeIf { it.isNotEmpty() }
            ?: (books.drop(firstIndex) + books.take(firstIndex)).map { it.contentHash!! }
        // Hashes of books that are no longer eligible are dropped from a resumed round.
        val pending = initialRound.filter { booksByHash.containsKey(it) }.toMutableList()
        if (!store.saveReconcileRound(target, key, pending)) return Result(0, 0, true)
        var changed = 0
        var issues = 0
        var pages = 0
        // pendingBooks is a fixed snapshot, while pending keeps being reordered and persisted as
        // books are handled.
        val pendingBooks = pending.mapNotNull(booksByHash::get)
        for ((bookIndex, book) in pendingBooks.withIndex()) {
            val hash = book.contentHash!!
            if (!eligible(db, key, book)) {
                pending.remove(hash)
                if (!store.saveReconcileRound(target, key, pending)) return Result(changed, issues, true)
                continue
            }
            // The index wraps, so the last book points back to the first.
            val nextBook = pendingBooks[(bookIndex + 1) % pendingBooks.size].contentHash!!
            // Move this book to the end of the round before pulling, so an interrupted run resumes with the next one.
            synchronized(SyncConfiguration.lock) {
                // Unlike the checks inside the page loop, a target change here throws instead of
                // returning a partial Result.
                check(ReaderTargets.current(context) == target) { "同步配置已变化" }
                store.saveRestoreCheckpoint("$key:reconcile-order", "book", nextBook)
                pending.remove(hash); pending.add(hash)
                check(store.saveReconcileRound(target, key, pending))
            }
            val cursorKey = "$key:reconcile"
            // A blank or "done" cursor counts as no cursor, so a book finished in an earlier round
            // is pulled again from its first page.
            var cursor = store.restoreCheckpoint(cursorKey, hash).let { it?.takeIf(String::isNotBlank)?.takeIf { value -> value != "done" } }
            while (true) {
                coroutineContext.ensureActive()
                if (ReaderTargets.current(context) != target) return Result(changed, issues, true)
                val current = db.bookDao().findById(book.id)
                // A book that was deleted or lost eligibility since the round began is dropped
                // from the round and the run moves on.
                if (current == null || !eligible(db, key, current)) {
                    pending.remove(hash); if (!store.saveReconcileRound(target, key, pending)) return Result(changed, issues, true); break
                }
                val body = JSONObject().put("protocol_version", 1).put("file_sha256", hash).put("limit", 50)
                cursor?.let { body.put("after_uid", it) }
                val page = ReaderHighlightPage.parse(client.pullHighlights(body), cursor, hash)
                val result = applyRows(context, db, target, key, account, book, page.rows)
                changed += result.first; issues += result.second; pages++
                val nextCursor = page.next
                // The cursor is saved after the page is applied, so an interrupted run pulls that
                // page again rather than skipping it.
                if (!savePageCheckpoint(context, target, key, hash, nextCursor, nextBook)) return Result(changed, issues, true)
                if (nextCursor == null) {
                    pending.remove(hash)
                    if (!store.saveReconcileRound(target, key, pending)) return Result(changed, issues, true)
                }
                // At most 20 pages are pulled per run.
                if (pages == ReaderHighlightPage.RUN_PAGE_BUDGET) return Result(changed, issues, pending.isNotEmpty())
                if (nextCursor == null) break
                cursor = nextCursor
            }
        }
        return Result(changed, issues, false)
    }

    internal suspend fun applyRows(context: Context, db: ShuheDatabase, target: ReaderTarget, key: String, account: String, book: BookEntity, rows: JSONArray): Pair<Int, Int> {
        val hash = requireNotNull(book.contentHash)
        for (index in 0 until rows.length()) {
            // Every row is checked before the transaction opens, so one bad row throws before
            // anything is written.
            validate(rows.getJSONObject(index), hash)
        }
        return db.withTransaction {
            applyReaderRows(
                context, target, db, hash, book, key, rows, ReaderHighlightRestore(context),
                Ref.IntRef(), db.readerSyncDao(), account, Ref.IntRef(),
            )
        }
    }

    /**
     * Returns false without writing anything if the current target no longer matches.
     */
    internal fun savePageCheckpoint(context: Context, target: ReaderTarget, key: String, hash: String, cursor: String?, nextBook: String): Boolean {
        synchronized(SyncConfiguration.lock) {
            if (ReaderTargets.current(context) != target) return false
            val store = NoteStore(context)
            // A null cursor is stored as "done", which run reads back as starting over.
            store.saveRestoreCheckpoint("$key:reconcile", hash, cursor ?: "done")
            store.saveRestoreCheckpoint("$key:reconcile-order", "book", nextBook)
        }
        return true
    }

    internal suspend fun eligible(db: ShuheDatabase, key: String, book: BookEntity): Boolean {
        val hash = book.contentHash ?: return false
        if (book.deletedAt != null) return false
        val localSync = db.readerSyncDao()

        val owner = localSync.bookOwner(hash)?.partitionKey
        // A book qualifies if its owner is this key, if an ack exists for it under this key, or,
        // failing both, if this key owns a highlight for it.
        return if (owner == key) true else if (localSync.ack(key, "book", hash) == null) localSync.hasOwnedHighlightForBook(key, book.id) else true
    }

    internal fun validate(row: JSONObject, hash: String) {
        fun invalid(): Nothing = throw ReaderApiException(0, "光语划线快照字段无效", true)
        // A missing, non-integer or out-of-range value throws.
        fun JSONObject.integer(name: String, min: Long, max: Long): Long =
            ReaderWire.integer(opt(name))?.takeIf { it in min..max } ?: invalid()
        // JSONObject.isNull is also true for an absent key, so missing optional fields pass.
        fun JSONObject.optionalInteger(name: String, min: Long, max: Long): Long? =
            if (isNull(name)) null else integer(name, min, max)

        // optString gives an empty string for a missing field, so rows without a hash are
        // rejected.
        if (row.optString("file_sha256") != hash) invalid()
        row.integer("server_version", 1L, 9_007_199_254_740_991L); row.integer("updated_at_ms", 1_000L, 2_147_483_647_000L)
        row.optionalInteger("client_revision", 0L, 9_007_199_254_740_991L)
        val number = row.optionalInteger("highlight_number", 1L, 9_007_199_254_740_991L)
        val max = row.optionalInteger("highlight_number_max", 0L, 9_007_199_254_740_991L)
        // For example, highlight_number 5 with highlight_number_max 3 is rejected.
        if (number != null && max != null && max < number) invalid()
        // Delete rows skip the content checks below.
        if (row.optString("operation") == "delete") return
        // Text length is counted in code points, not UTF-16 units.
        if (row.optString("operation") != "upsert" || row.opt("text") !is String || row.getString("text").codePointCount(0, row.getString("text").length) > 65_535) invalid()
        row.integer("spine", 0L, 2_147_483_647L); val start = row.integer("start", 0L, 2_147_483_647L); val end = row.integer("end", 1L, 2_147_483_647L); row.integer("created_at_ms", 1_000L, 2_147_483_647_000L)
        // end must exceed start, so start 10 with end 10 is rejected.
        if (end <= start || row.optString("color") !in setOf("yellow", "green", "blue", "pink", "red", "purple") || row.optString("style") !in setOf("solid", "wavy", "dashed", "dotted")) invalid()
        listOf("annotation" to 65_535, "chapter_title" to 512).forEach { (name, max) ->
            if (!row.isNull(name)) {
                // A present value that is not a string is rejected.
                val value = row.opt(name) as? String ?: invalid()
                if (value.codePointCount(0, value.length) > max) invalid()
            }
        }
        listOf("page", "page_total", "font_size").forEach { row.optionalInteger(it, 0L, 2_147_483_647L) }
        // theme may be absent or null; otherwise it must be one of the listed values.
        if (!row.isNull("theme") && row.optString("theme") !in setOf("paper", "sepia", "hemu", "night")) invalid()
    }
}
