/*
 * Restores highlights from the remote reader service into the local Room database, one book and
 * one response page at a time. restore picks a target, skips books that are finished or, in
 * empty-books mode, already have local highlights, and pulls pages keyed by each book's content
 * hash. Each row goes to materializeMissing inside a per-page transaction. A per-book cursor is
 * kept in NoteStore under an account-scoped key, so a run that is interrupted or runs out of page
 * budget resumes where it stopped. materializeMissing validates each row, inserts only highlights
 * absent locally, and records ownership, number acknowledgement and a synced baseline.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ReaderHighlightOwnerEntity
import com.zentano.shuhe.data.db.ReaderIdentityEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ReaderHighlightRestore(private val context: Context) {
    /**
     * books counts distinct book ids that gained at least one inserted highlight, and highlights
     * counts inserted rows; when a run stops early, the partial counts come with an error.
     */
    data class Result(val books: Int, val highlights: Int, val error: String? = null)

    /**
     * onlyEmptyBooks reads ReaderTargets.current instead of configured and limits work to
     * unfinished cursors or books without local highlights; a supplied gateway replaces
     * ReaderClient but is still wrapped in ReaderCooldownGateway.
     */
    suspend fun restore(gateway: ReaderGateway? = null, onlyEmptyBooks: Boolean = false): Result =
        singleFlight.withLock {
            withContext(Dispatchers.IO) {
                // Checked after identity lookup, at each page start, twice inside each page
                // transaction and before saving the cursor, so a target or toggle change stops the
                // run; throwing inside the transaction rolls back that page's inserts.
                fun stillCurrent(target: ReaderTarget, onlyEmptyBooks: Boolean, store: NoteStore): Boolean {
                    // 当前配置的目标必须仍与开始时的目标相等。
                    if (ReaderTargets.configured(context) != target) return false
                    // 仅恢复空书时，还要求 NoteStore 仍处于启用状态。
                    return !onlyEmptyBooks || store.enabled
                }

                val target = (if (onlyEmptyBooks) ReaderTargets.current(context) else ReaderTargets.configured(context))
                    ?: return@withContext Result(0, 0, "光语未启用或未配置")
                val client = ReaderCooldownGateway(context, target, gateway ?: ReaderClient(target))
                val db = ShuheDatabase.get(context)
                val highlights = db.highlightDao()
                val sync = db.readerSyncDao()
                val store = NoteStore(context)
                // Books without a content hash are dropped because the hash is both the pull key
                // sent to the server and the checkpoint key.
                val books = db.bookDao().allIncludingDeleted().filter { it.deletedAt == null && !it.contentHash.isNullOrBlank() }
                if (books.isEmpty()) return@withContext Result(0, 0)
                // 身份已知时，若每本书都已完成或无需恢复，则不再请求服务端。
                val bookIdsWithHighlights = highlights.allIncludingDeleted().mapTo(LinkedHashSet()) { it.bookId }
                val cachedIdentity = sync.identity(target.endpoint, target.fingerprint)?.accountUid
                if (onlyEmptyBooks && cachedIdentity != null) {
                    // DONE means no work; any other stored checkpoint, including the empty string
                    // written before a book's first page, means an unfinished pull; no checkpoint
                    // means work only when the book has no highlights. If nothing is left, the
                    // identity request is never made.
                    val hasResidualWork = books.any { book ->
                        val knownAccountKey = target.accountKey(cachedIdentity)
                        val checkpoint = store.restoreCheckpoint(knownAccountKey, book.contentHash!!)
                        if (checkpoint == DONE) false else checkpoint != null || book.id !in bookIdsWithHighlights
                    }
                    if (!hasResidualWork) return@withContext Result(0, 0)
                }
                var rows = 0
                val booksWithRows = mutableSetOf<Long>()
                try {
                    // A cached account uid avoids a network call; a failing identity request ends
                    // in the ReaderApiException catch below.
                    val accountUid = cachedIdentity ?: client.identity()
                    if (!stillCurrent(target, onlyEmptyBooks, store)) return@withContext Result(0, 0, "光语账号已变化，请重试")
                    val accountKey = target.accountKey(accountUid)
                    // 每轮最多拉取 20 页。
                    var pagesLeft = ReaderHighlightPage.RUN_PAGE_BUDGET
                    books.forEach { book ->
                        val hash = book.contentHash!!
                        val existing = store.restoreCheckpoint(accountKey, hash)
                        // A book that was never started but already has highlights is skipped,
                        // while a stored blank cursor still resumes.
                        if (onlyEmptyBooks && (existing == DONE || (existing == null && book.id in bookIdsWithHighlights))) return@forEach
                        // A blank or DONE checkpoint yields null, so the pull starts at the first
                        // page without after_uid; a full restore therefore re-pulls a finished
                        // book from the start.
                        var after = existing?.takeIf { it.isNotBlank() && it != DONE }
                        // 先记录当前拉取游标（没有游标时记为空串），整本书完成后再覆盖为 DONE。
                        store.saveRestoreCheckpoint(accountKey, hash, after ?: "")
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            if (!stillCurrent(target, onlyEmptyBooks, store)) {
                                return@withContext Result(booksWithRows.size, rows, "光语账号已变化，请重试")
                            }
                            val payload = JSONObject()
                                .put("protocol_version", 1)
                                .put("file_sha256", hash)
                                .put("limit", 50)
                            if (after != null) payload.put("after_uid", after)
                            val response = ReaderHighlightPage.parse(client.pullHighlights(payload), after, hash)
                            val arr = response.rows
                            val next = response.next
                            // One response page is one local transaction. If a later page
                            // fails, earlier pages stay committed and the partial counts
                            // are reported instead of 0.
                            val pageRows = db.withTransaction {
                                currentCoroutineContext().ensureActive()
                                if (!stillCurrent(target, onlyEmptyBooks, store)) throw ReaderApiException(0, "光语账号已变化，请重试")
                                // A book removed or soft-deleted during the run contributes no
                                // rows, yet its page still counts against the budget and its
                                // cursor still advances.
                                val currentBook = db.bookDao().findById(book.id) ?: return@withTransaction 0
                                if (currentBook.deletedAt != null) return@withTransaction 0
                                // Written inside the page transaction, so the identity is stored
                                // only with a committed page, even an empty one.
                                sync.putIdentity(ReaderIdentityEntity(target.endpoint, target.fingerprint, accountUid, System.currentTimeMillis()))
                                var n = 0
                                for (i in 0 until arr.length()) {
                                    // A non-object entry aborts the whole page: the rows already
                                    // inserted from it roll back and the run ends through the
                                    // catch.
                                    val row = arr.optJSONObject(i) ?: throw ReaderApiException(0, "光语划线数据无效")
                                    if (materializeMissing(db, target, accountKey, book, row)) n += 1
                                }
                                if (!stillCurrent(target, onlyEmptyBooks, store)) throw ReaderApiException(0, "光语账号已变化，请重试")
                                n
                            }
                            if (pageRows > 0) booksWithRows.add(book.id)
                            rows += pageRows
                            if (!stillCurrent(target, onlyEmptyBooks, store)) {
                                return@withContext Result(booksWithRows.size, rows, "光语账号已变化，请重试")
                            }
                            // Saved only after the commit, so a failure on the next page resumes
                            // from this cursor instead of repeating committed pages; a null next
                            // writes DONE.
                            store.saveRestoreCheckpoint(accountKey, hash, next ?: DONE)
                            // Example: with a budget of 20, the 20th page returns a partial result
                            // if another page or book remains, but if it was the last page of the
                            // last book the run ends with no error.
                            if (--pagesLeft == 0 && (next != null || book != books.last())) {
                                return@withContext Result(booksWithRows.size, rows, "本轮已恢复部分划线，请继续恢复")
                            }
                            if (next == null) break
                            after = next
                        }
                    }
                } catch (e: ReaderApiException) {
                    // Only ReaderApiException becomes a Result; other exceptions, including
                    // cancellation, propagate to the caller.
                    return@withContext Result(booksWithRows.size, rows, e.message ?: "拉取划线失败")
                }
                Result(booksWithRows.size, rows)
            }
        }

    /**
     * Returns true only when a new highlight row is inserted; delete rows and uids already present
     * locally return false and are only acknowledged. Any invalid field throws ReaderApiException,
     * which rolls back the caller's page transaction.
     */
    internal suspend fun materializeMissing(
        db: ShuheDatabase, target: ReaderTarget, partition: String, book: BookEntity, row: JSONObject,
    ): Boolean {
        val highlights = db.highlightDao()
        val sync = db.readerSyncDao()
        val bookHash = book.contentHash ?: return false
        // 只接受 upsert 与 delete，其他操作值视为响应不兼容。
        if (row.textOrNull("operation") !in setOf("upsert", "delete")) {
            throw ReaderApiException(0, "光语划线操作无效")
        }
        // Only the lowercase hyphenated form passes; uppercase or unhyphenated uids are rejected.
        val uid = row.textOrNull("highlight_uid")?.takeIf { UID.matches(it) }
            ?: throw ReaderApiException(0, "光语划线标识无效")
        // A row without file_sha256 is accepted for the book being pulled.
        if (row.has("file_sha256") && row.textOrNull("file_sha256") != bookHash) {
            throw ReaderApiException(0, "光语划线书籍不匹配")
        }
        (row.optionalLong("highlight_number_max") ?: row.optionalLong("highlight_number"))?.let {
            if (it !in 0..9007199254740991L) throw ReaderApiException(0, "光语划线最大序号无效")
            if (it > 0) highlights.reserveNumber(book.id, it)
        }
        if (row.textOrNull("operation") == "delete") {
            ReaderNumbers.accept(context, db, target, partition, uid, bookHash, row)
            return false
        }
        // A restore must not edit a highlight that already exists locally;
        // such a row is only acknowledged.
        val plainUid = uid.replace("-", "")
        if (highlights.findByUidAliases(uid, plainUid) != null) {
            ReaderNumbers.accept(context, db, target, partition, uid, bookHash, row)
            return false
        }
        val spine = row.integer("spine")
        val start = row.integer("start")
        val end = row.integer("end")
        val text = row.textOrNull("text") ?: throw ReaderApiException(0, "光语划线内容缺失")
        val version = row.longValue("server_version")
        val revision = row.optionalLong("client_revision") ?: 0L
        // Example: start 10 with end 10 is rejected as an empty range; version must be positive,
        // while a missing revision defaults to 0.
        if (spine < 0 || start < 0 || end <= start || version <= 0L || revision < 0L) {
            throw ReaderApiException(0, "光语划线位置或版本无效")
        }
        val serverUpdatedAt = row.longValue("updated_at_ms")
        var remoteNumber = row.optionalLong("highlight_number") ?: 0L
        // 序号已被本地其他划线占用时，不沿用服务端序号。
        if (remoteNumber > 0 && highlights.numberCollisions(book.id, remoteNumber, -1).isNotEmpty()) remoteNumber = 0L
        // Missing color and style default to yellow and solid, and createdAt falls back to the
        // server update time.
        val entityId = highlights.insert(
            HighlightEntity(
                bookId = book.id, uid = plainUid, spineIndex = spine, startOffset = start, endOffset = end,
                color = row.textOrNull("color") ?: "yellow", style = row.textOrNull("style") ?: "solid",
                text = text, note = row.textOrNull("annotation"), chapterTitle = row.textOrNull("chapter_title"),
                createdAt = row.optionalLong("created_at_ms") ?: serverUpdatedAt, updatedAt = serverUpdatedAt,
                page = row.optionalInt("page"),
                pageTotal = row.optionalInt("page_total"),
                fontSize = row.optionalInt("font_size"),
                theme = row.textOrNull("theme"),
                number = remoteNumber,
            ),
        )
        // Ownership and acknowledgement use the hyphenated uid, while the entity row keeps
        // plainUid.
        sync.claimHighlight(ReaderHighlightOwnerEntity(uid, partition))
        ReaderNumbers.accept(context, db, target, partition, uid, bookHash, row)
        val now = System.currentTimeMillis()
        // The ack pairs this received server row with the local entity reread by its inserted id,
        // which is null if that lookup finds nothing.
        val snapshot = ReaderWire.fullSnapshot(row.toString())
        // 把服务端返回的版本与快照记为已同步基线。
        sync.putAck(
            ReaderAckEntity(
                partition, "highlight", uid, revision, version, null, snapshot, null, now,
                highlights.findIncludingDeleted(entityId)?.let { ReaderHighlightState.snapshot(it, bookHash).toString() },
            ),
        )
        return true
    }

    /**
     * Missing, JSON null, non-string and blank values all read as absent, so a numeric value in a
     * text field is treated as missing.
     */
    private fun JSONObject.textOrNull(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return (opt(name) as? String)?.takeIf { it.isNotBlank() }
    }
    /**
     * Unlike textOrNull, a present value that ReaderWire.integer cannot read throws instead of
     * reading as absent.
     */
    private fun JSONObject.optionalLong(name: String): Long? {
        if (!has(name) || isNull(name)) return null
        return ReaderWire.integer(opt(name)) ?: throw ReaderApiException(0, "光语划线数值无效：$name")
    }
    private fun JSONObject.longValue(name: String): Long =
        optionalLong(name) ?: throw ReaderApiException(0, "光语划线字段缺失：$name")
    /**
     * Negative values throw here, so an out-of-range spine or start is rejected before the
     * position checks.
     */
    private fun JSONObject.optionalInt(name: String): Int? {
        val value = optionalLong(name) ?: return null
        if (value !in 0..Int.MAX_VALUE.toLong()) throw ReaderApiException(0, "光语划线数值越界：$name")
        return value.toInt()
    }
    private fun JSONObject.integer(name: String): Int =
        optionalInt(name) ?: throw ReaderApiException(0, "光语划线字段缺失：$name")

    private companion object {
        const val DONE = "done"
        // Held in the companion object, so one mutex serializes restores across all instances in
        // the process.
        val singleFlight = Mutex()
        val UID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
