/*
 * Pulls reader sync data from a gateway into the local Room database. `run` first calls
 * `bootstrap`, which pages each eligible book's highlights under one shared page budget, then
 * pulls verified progress and calls `markBootstrapDone` for that book. After that, `run` reads the
 * change feed from a stored cursor, up to 20 pages of 50 rows, validating every row and applying
 * each page in its own transaction. Receipts keyed by a scope built from target and key hold the
 * feed cursor, per-book bootstrap progress and pending feed work, which `dueAt` also reads.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

object ReaderChangeFeed {

    /**
     * Exactly 64 lowercase hex characters; used for `file_sha256` and for `feedback_version`.
     */
    private val hashPattern = Regex("[a-f0-9]{64}")
    /**
     * Lowercase, hyphenated 8-4-4-4-12 hex form; uppercase hex fails.
     */
    private val uidPattern =
        Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    /**
     * Returns nothing on success; a broken rule throws `IllegalArgumentException` from `require`,
     * or `IllegalStateException` for an unknown kind.
     */
    internal fun validate(row: JSONObject) {
        val kind = row.getString("kind")
        val operation = row.getString("operation")
        val book = row.getString("file_sha256")
        val entity = row.getString("entity_uid")
        require(hashPattern.matches(book))
        val value = row.getJSONObject("value")
        if (kind == "progress") {
            // Progress rows are only upserts, and their `entity_uid` must equal `device_uid`; an
            // absent `device_uid` gives null from `opt` and fails.
            require(operation == "upsert" && entity == row.opt("device_uid"))
            require(ReaderProgressWire.validate(value, book, entity))
            return
        }
        // Every non-progress change must carry an explicit null device_uid.
        require(row.has("device_uid") && row.isNull("device_uid"))
        when (kind) {
            "highlight" -> {
                require(operation in setOf("upsert", "delete"))
                require(
                    uidPattern.matches(entity) &&
                        value.optString("highlight_uid") == entity &&
                        value.optString("file_sha256") == book &&
                        value.optString("operation") == operation,
                )
                ReaderHighlightReconcile.validate(value, book)
            }
            "book" -> {
                require(entity == book && operation in setOf("upsert", "unavailable"))
                // `opt` returns the stored object, so only a JSON boolean passes: true for
                // "upsert", false for "unavailable"; a string "true" fails.
                require(value.opt("available") == (operation == "upsert"))
            }
            "feedback" -> {
                require(
                    uidPattern.matches(entity) &&
                        value.optString("highlight_uid") == entity &&
                        value.optString("file_sha256") == book,
                )
                require(operation in setOf("upsert", "unavailable"))
                require(value.opt("available") == (operation == "upsert"))
                val isUpsert = operation == "upsert"
                // Upserts need a 64-hex version; unavailable rows must still have the key, set to
                // JSON null.
                require(if (isUpsert) hashPattern.matches(value.optString("feedback_version")) else value.has("feedback_version") && value.isNull("feedback_version"))
            }
            else -> error("未知同步变更类型")
        }
    }

    /**
     * Returns true only when bootstrap finished, the feed reported no more pages, and no pending
     * feed-work receipt is left. It returns false on an expired cursor or after 20 pages without
     * reaching the end.
     */
    suspend fun run(
        context: Context,
        db: ShuheDatabase,
        target: ReaderTarget,
        key: String,
        account: String,
        client: ReaderGateway,
        onStage: (SyncStage) -> Unit = {},
    ): Boolean {
        val scope = ResumePullScope.reader(target, key)
        val bootstrapComplete = bootstrap(context, db, target, key, account, client, scope, onStage)
        val receipts = db.syncPullReceiptDao()
        // Caps one run at 1000 rows (20 × 50); hitting the cap falls through to return false.
        repeat(20) {
            currentCoroutineContext().ensureActive()
            // Throws if the current target changed mid-run, before anything more is requested.
            check(ReaderTargets.current(context) == target)
            val receipt = receipts.cursor("reader", scope)
            val body = JSONObject()
                .put("protocol_version", 1)
                .put("limit", 50)
                .put("cursor", receipt?.cursor ?: JSONObject.NULL)
            onStage(SyncStage(SyncStage.Phase.READING_RECORDS))
            val response = try {
                client.pullChanges(body)
            } catch (error: ReaderApiException) {
                // The server no longer accepts this cursor; drop it so the next run starts over.
                if (error.status == 410 && error.message in setOf("cursor_expired", "rebuild_required")) {
                    db.withTransaction { resetReaderFeed(context, target, receipts, scope) }
                    return false
                }
                throw error
            }
            // A response for another account throws before any row is read.
            require(response.optString("account_uid") == account)
            val page = SyncPage.parse(response, receipt, "changes", 50)
            // Every row is validated before the transaction opens, so one bad row throws and
            // nothing from the page is written.
            repeat(page.rows.length()) { validate(page.rows.getJSONObject(it)) }
            if (page.rows.length() > 0) {
                onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL, 0, page.rows.length()))
            }
            db.withTransaction {
                syncReaderFeedPage(context, target, db, account, receipts, scope, receipt, page, key, onStage, bootstrapComplete)
            }
            if (!page.more) {
                return bootstrapComplete && receipts.record("reader-feed-work", scope, "pending") == null
            }
        }
        return false
    }

    private suspend fun bootstrap(
        context: Context,
        db: ShuheDatabase,
        target: ReaderTarget,
        key: String,
        account: String,
        client: ReaderGateway,
        scope: String,
        onStage: (SyncStage) -> Unit,
    ): Boolean {
        val receipts = db.syncPullReceiptDao()
        // Highlight page budget shared by all books in one bootstrap pass.
        var pages = ReaderHighlightPage.RUN_PAGE_BUDGET
        // Deleted books are included; books with no hash, not eligible, without access, or already
        // marked "done" are skipped.
        db.bookDao().allIncludingDeleted().forEach forEachBook@{ book ->
            val hash = book.contentHash ?: return@forEachBook
            if (!ReaderHighlightReconcile.eligible(db, key, book)) return@forEachBook
            if (!ReaderProgressSync.canAccess(context, db, target, key, hash)) return@forEachBook
            var after = receipts.record("reader-bootstrap", scope, hash)?.payload
            if (after == "done") return@forEachBook
            // Missing gateway support ends bootstrap with false, leaving this and later books for
            // another run.
            if (!client.supportsHighlightPull() || !client.supportsProgress()) return false
            // A blank stored payload counts as no resume point, so paging starts from the first
            // highlight.
            after = after?.takeIf { it.isNotBlank() }
            while (true) {
                // Post-decrement spends one unit per page across all books. With a budget of 3,
                // for example, book A uses 2 pages, book B gets 1, and then bootstrap returns
                // false.
                if (pages-- <= 0) return false
                val body = JSONObject().put("protocol_version", 1)
                    .put("file_sha256", hash)
                    .put("limit", 50)
                if (after != null) body.put("after_uid", after)
                onStage(SyncStage(SyncStage.Phase.REFRESHING_HIGHLIGHTS))
                val page = ReaderHighlightPage.parse(client.pullHighlights(body), after, hash)
                db.withTransaction {
                    applyBootstrapPage(context, target, db, key, account, book, page, receipts, scope, hash)
                }
                after = page.next
                // A null `next` ends highlight paging for this book.
                if (after == null) break
            }
            onStage(SyncStage(SyncStage.Phase.REFRESHING_PROGRESS))
            // A null result aborts bootstrap with false before the book is marked done.
            ReaderProgressSync.pullVerified(context, hash, target, account, client) ?: return false
            db.withTransaction { markBootstrapDone(context, target, receipts, scope, hash) }
        }
        return true
    }

    /**
     * Returns the earlier of the pending feed-work time and the feedback due time, or null if
     * neither exists. A non-numeric payload is dropped by `toLongOrNull`.
     */
    internal suspend fun dueAt(db: ShuheDatabase, target: ReaderTarget, key: String): Long? {
        val scope = ResumePullScope.reader(target, key)
        return listOfNotNull(
            db.syncPullReceiptDao().record("reader-feed-work", scope, "pending")?.payload?.toLongOrNull(),
            ReaderFeedbackSync.dueAt(db, target, key),
        ).minOrNull()
    }
}
