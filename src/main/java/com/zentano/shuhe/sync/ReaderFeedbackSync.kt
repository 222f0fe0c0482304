/*
 * Reads and refreshes per-highlight feedback records kept for the configured reader target and
 * account partition key. refresh is the main path. It first replays receipts marked unavailable.
 * It then sends the remaining candidate highlights to the gateway's check call in pages of 50,
 * fetches full snapshots for changed ones through fetchSnapshot, and stores the results in Room
 * transactions. Pull receipts in the "reader-feedback" and "reader-unavailable" record sets,
 * scoped by ResumePullScope.reader, are state shared by refresh, dueAt and matchesKnownHash, and
 * their "_retryAt" field paces retries. The current target is compared with the one being
 * refreshed before each page, before each receipt write and before each snapshot page.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ReaderFeedbackCandidate
import com.zentano.shuhe.data.db.ReaderFeedbackEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncRecordEntity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.json.JSONArray
import org.json.JSONObject

object ReaderFeedbackSync {
    /**
     * Feedback versions must be exactly 64 lowercase hex characters; "changed" answers and
     * snapshot pages are both checked against it.
     */
    private val versionPattern = Regex("[0-9a-f]{64}")
    /**
     * Server ids are positive decimals of 1 to 20 digits with no leading zero, which lets
     * fetchSnapshot order them by length first and then as strings.
     */
    private val idPattern = Regex("[1-9][0-9]{0,19}")

    /**
     * Without a configured target the flow emits one empty list instead of querying; otherwise the
     * DAO flow is scoped to the target's endpoint, fingerprint and the given book.
     */
    fun observe(context: Context, bookId: Long): Flow<List<ReaderFeedbackEntity>> {
        val target = ReaderTargets.configured(context) ?: return flowOf(emptyList())
        return ShuheDatabase.get(context).readerSyncDao().observeCurrentFeedback(
            target.endpoint,
            target.fingerprint,
            bookId,
        )
    }

    suspend fun find(context: Context, uid: String): ReaderFeedbackEntity? {
        val target = ReaderTargets.configured(context) ?: return null
        val dao = ShuheDatabase.get(context).readerSyncDao()
        // Returns null when no identity is stored for the target; otherwise the partition key
        // comes from the stored account uid.
        val account = dao.identity(target.endpoint, target.fingerprint)
            ?.let { target.accountKey(it.accountUid) }
            ?: return null
        // Feedback rows are keyed by the UUID form of the highlight uid, so the caller's uid is
        // normalized before lookup.
        val highlightUid = ReaderWire.toUuid(uid)
        // A row is returned only while a highlight with the same file hash is still active and the
        // configured target still equals the one read at the start, which can change during the
        // suspending DAO calls.
        return dao.feedback(account, highlightUid)?.takeIf {
            dao.hasActiveFeedbackHighlight(account, highlightUid, it.fileSha256) &&
                ReaderTargets.configured(context) == target
        }
    }

    /**
     * Returns false as soon as any known source records a different file hash: the stored feedback
     * row, the content hash of the highlight's book (deleted books included), or a non-null
     * "file_sha256" in the highlight ack's payload or local snapshot. Missing, blank or
     * unparseable sources do not count, so an unknown highlight yields true.
     */
    suspend fun matchesKnownHash(
        db: ShuheDatabase,
        key: String,
        uid: String,
        hash: String,
    ): Boolean {
        val dao = db.readerSyncDao()
        dao.feedback(key, uid)?.let { if (it.fileSha256 != hash) return false }
        // The highlight is looked up by uid as given and with dashes removed, covering either
        // stored form.
        val localHash = db.highlightDao().findByUidAliases(uid, uid.replace("-", ""))
            ?.let { db.bookDao().findIncludingDeleted(it.bookId)?.contentHash }
        if (!localHash.isNullOrBlank() && localHash != hash) return false
        for (ack in listOfNotNull(dao.ack(key, "highlight", uid))) {
            for (json in listOfNotNull(ack.payload, ack.localSnapshot)) {
                val value = run { runCatching { JSONObject(json) }.getOrNull() } ?: continue
                if (value.has("file_sha256") && !value.isNull("file_sha256")) {
                    val current = value.opt("file_sha256")
                    // A non-string value counts as a mismatch; for example, a number in
                    // "file_sha256" returns false.
                    if (current !is String || current != hash) return false
                }
            }
        }
        return true
    }

    /**
     * Gives the earliest "_retryAt" among feedback receipts that still apply, or null when none
     * do; a receipt without "_retryAt" reads as 0, already due.
     */
    internal suspend fun dueAt(
        db: ShuheDatabase,
        target: ReaderTarget,
        key: String,
    ): Long? {
        val scope = ResumePullScope.reader(target, key)
        val unavailableHashes = db.syncPullReceiptDao().records("reader-unavailable", scope)
            .mapTo(HashSet()) { it.recordKey }
        // Pairs of UUID and file hash for highlights that can still be checked, leaving out files
        // recorded as unavailable.
        val currentIdentities = db.readerSyncDao().feedbackCandidates(key)
            .filterNot { it.fileSha256 in unavailableHashes }
            .map { ReaderWire.toUuid(it.highlightUid) to it.fileSha256 }
            .toSet()
        return db.syncPullReceiptDao().records("reader-feedback", scope)
            .filter {
                val value = JSONObject(it.payload)
                // Receipts marked unavailable stay relevant while the hash still matches known
                // data. Other receipts stay relevant only while their exact uid and hash pair is
                // still a candidate, so a highlight whose file changed stops scheduling a retry.
                if (value.opt("available") == false) {
                    matchesKnownHash(db, key, it.recordKey, value.getString("file_sha256"))
                } else {
                    it.recordKey to value.getString("file_sha256") in currentIdentities
                }
            }
            .minOfOrNull { JSONObject(it.payload).optLong("_retryAt") }
    }

    /**
     * Returns null when the gateway lacks feedback support, or when nothing was fetched, no
     * tombstone was consumed and nothing is waiting; otherwise it returns a status message. onWork
     * runs at most once, just before the first transaction or network step.
     */
    suspend fun refresh(
        context: Context,
        db: ShuheDatabase,
        target: ReaderTarget,
        key: String,
        client: ReaderGateway,
        force: Boolean,
        onWork: () -> Unit = {},
    ): String? {
        if (!client.supportsFeedback()) return null
        // The per-key value is the time before which highlights with no receipt are not fetched;
        // success moves it 5 minutes ahead, failure 1 minute.
        val prefs = context.getSharedPreferences("reader_feedback_schedule", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val scope = ResumePullScope.reader(target, key)
        val feedbackReceipts = db.syncPullReceiptDao().records("reader-feedback", scope)
            .associateBy { it.recordKey }
        var sessionStarted = false
        fun beginSession() {
            if (!sessionStarted) {
                sessionStarted = true
                onWork()
            }
        }
        var missingTombstones = 0
        // Receipts marked unavailable are rechecked when due or forced and when their hash still
        // matches; each check that returns true adds to missingTombstones.
        val pendingAvailability = feedbackReceipts.values.filter {
            val value = JSONObject(it.payload)
            value.opt("available") == false && refreshReady(force, now, it) &&
                matchesKnownHash(db, key, it.recordKey, value.getString("file_sha256"))
        }
        for (item in pendingAvailability) {
            beginSession()
            if (db.withTransaction { consumeUnavailableCheck(db, target, context, key, item) }) missingTombstones += 1
        }
        // This only gates highlights never checked before; highlights with a receipt follow their
        // own "_retryAt".
        val fetchSuspended = !force && prefs.getLong(key, 0) > now
        val candidates = db.readerSyncDao().feedbackCandidates(key)
            .filter { db.syncPullReceiptDao().record("reader-unavailable", scope, it.fileSha256) == null }
        val currentIdentities = candidates
            .map { ReaderWire.toUuid(it.highlightUid) to it.fileSha256 }
            .toSet()
        // Notices that no local highlight with a matching file can serve yet.
        val waiting = feedbackReceipts.values.count {
            val value = JSONObject(it.payload)
            if (value.opt("available") == false) {
                !matchesKnownHash(db, key, it.recordKey, value.getString("file_sha256"))
            } else {
                it.recordKey to value.getString("file_sha256") !in currentIdentities
            }
        }
        val availabilityFeedback = if (waiting > 0) "$waiting 条反馈通知等待本机划线可用" else null
        // A new highlight is fetched unless suspended. A highlight with a receipt is fetched only
        // when the receipt is not marked unavailable, is due, and was made for the same file hash.
        val candidatesToFetch = candidates.filter {
            val current = feedbackReceipts[ReaderWire.toUuid(it.highlightUid)]
            if (current == null) {
                !fetchSuspended
            } else {
                val value = JSONObject(current.payload)
                value.opt("available") != false && refreshReady(force, now, current) &&
                    value.getString("file_sha256") == it.fileSha256
            }
        }
        if (candidatesToFetch.isEmpty()) {
            // With nothing to fetch, report consumed tombstones and waiting notices, joined by the
            // full-width semicolon.
            return if (missingTombstones > 0) {
                listOfNotNull("已更新光语反馈可用状态", availabilityFeedback)
                    .joinToString("；")
            } else {
                availabilityFeedback
            }
        }

        beginSession()
        // These are the receipts of highlights in this run, kept so a failure can mark them as
        // attempted.
        val retrying = feedbackReceipts.filterKeys { id ->
            candidatesToFetch.any { ReaderWire.toUuid(it.highlightUid) == id }
        }
        var updated = 0
        try {
            // For example, 120 candidates give pages of 50, 50 and 20. A target change before a
            // page returns null at once, leaving the schedule untouched.
            candidatesToFetch.chunked(50).forEach { page ->
                if (ReaderTargets.current(context) != target) return null
                val payload = JSONArray().apply {
                    page.forEach {
                        put(JSONObject()
                            .put("highlight_uid", ReaderWire.toUuid(it.highlightUid))
                            .put("file_sha256", it.fileSha256)
                            .put("known_version", it.version ?: JSONObject.NULL))
                    }
                }
                val body = JSONObject().put("protocol_version", 1).put("highlights", payload)
                val results = client.feedbackCheck(body).getJSONArray("results")
                // Every require failure throws IllegalArgumentException, which the catch below
                // turns into a retry.
                require(results.length() == page.size) { "洞察变化列表不完整" }
                val answered = mutableSetOf<String>()
                for (index in 0 until results.length()) {
                    val result = results.getJSONObject(index)
                    // single throws unless exactly one page candidate has the returned uid, and
                    // answered rejects a second result for the same highlight, so results map one
                    // to one onto the page.
                    val candidate = page.single {
                        ReaderWire.toUuid(it.highlightUid) == result.getString("highlight_uid")
                    }
                    require(
                        answered.add(candidate.highlightUid) &&
                            result.getString("file_sha256") == candidate.fileSha256,
                    )
                    val status = result.getString("status")
                    require(status in setOf("changed", "unchanged", "unavailable"))
                    // "unchanged" is accepted only for a candidate that sent a version and got the
                    // same one back.
                    if (status == "unchanged") {
                        require(
                            candidate.version != null &&
                                candidate.version == result.getString("feedback_version"),
                        )
                    }
                    if (status == "changed") {
                        require(versionPattern.matches(result.getString("feedback_version")))
                    }
                    if (status != "unavailable") {
                        // Keep the server's answer so an interrupted refresh can resume.
                        db.withTransaction {
                            if (ReaderTargets.current(context) == target) {
                                db.syncPullReceiptDao().putRecord(
                                    SyncRecordEntity(
                                        "reader-feedback",
                                        ResumePullScope.reader(target, key),
                                        ReaderWire.toUuid(candidate.highlightUid),
                                        result.toString(),
                                    ),
                                )
                            }
                        }
                    }
                    // handled means the answer was applied. For "unchanged" the highlight must
                    // still be active under the same hash. For the other statuses the store helper
                    // must report success, and a "changed" fetch that found the feedback
                    // unavailable counts as not handled.
                    val handled = when (status) {
                        "unchanged" -> ReaderTargets.current(context) == target &&
                            db.readerSyncDao().hasActiveFeedbackHighlight(
                                key,
                                ReaderWire.toUuid(candidate.highlightUid),
                                candidate.fileSha256,
                            )
                        "changed" -> {
                            val version = result.getString("feedback_version")
                            require(versionPattern.matches(version))
                            // Throws if the target changes mid-fetch, which fails the whole
                            // refresh.
                            val snapshot = fetchSnapshot(
                                client,
                                key,
                                candidate,
                                version,
                                current = { ReaderTargets.current(context) == target },
                            )
                            val stored = db.withTransaction { storeIfCurrentCheck(context, target, db, candidate, key, snapshot) } && snapshot != null
                            if (stored) updated += 1
                            stored
                        }
                        "unavailable" -> {
                            val stored = db.withTransaction { storeIfCurrentCheck(context, target, db, candidate, key, null) }
                            if (stored) updated += 1
                            stored
                        }
                        else -> error("未知洞察回传状态")
                    }
                    // Only receipts loaded at the start of the run are pruned, and only after
                    // their answer was handled.
                    feedbackReceipts[result.getString("highlight_uid")]?.takeIf { handled }?.let { root ->
                        db.withTransaction { refreshPruneReceipt(context, target, db, scope, root) }
                    }
                }
            }
            // The schedule is set only after every page succeeded.
            prefs.edit().putLong(key, now + 300_000).apply()
            return listOfNotNull(
                if (updated > 0) "已更新 $updated 条光语收藏与洞察" else "光语收藏与洞察已是最新",
                availabilityFeedback,
            ).joinToString("；")
        } catch (error: Exception) {
            // Cancellation is rethrown so it is not reported as a retry message.
            if (error is CancellationException) throw error
            // Receipts of this run's highlights are marked as attempted at now before the 1-minute
            // backoff is saved.
            db.withTransaction { refreshRetryAttempted(context, target, retrying, db, scope, now) }
            prefs.edit().putLong(key, now + 60_000).apply()
            // Only gateway errors show their own message; other failures get a generic one.
            return "光语洞察回传未完成，已保留上次内容：${if (error is ReaderApiException) error.message else "返回内容不完整或读取失败"}"
        }
    }

    /**
     * Forced runs ignore "_retryAt"; otherwise a missing value reads as 0 and is ready.
     */
    private fun refreshReady(
        force: Boolean,
        now: Long,
        entity: SyncRecordEntity,
    ): Boolean = force || JSONObject(entity.payload).optLong("_retryAt") <= now

    /**
     * Downloads every page of one highlight's feedback for the expected version and builds the
     * entity once the last page arrives. Returns null when the server reports the feedback
     * unavailable. Throws IllegalArgumentException on any inconsistent page or when current()
     * turns false.
     */
    internal fun fetchSnapshot(
        client: ReaderGateway,
        key: String,
        candidate: ReaderFeedbackCandidate,
        version: String,
        current: () -> Boolean,
    ): ReaderFeedbackEntity? {
        val lights = JSONArray()
        val ids = mutableSetOf<String>()
        var cursor: String? = null
        // Holds the first page; later pages must repeat its note id, favorite flag and both
        // counts.
        var metadata: JSONObject? = null
        while (current()) {
            val body = JSONObject()
                .put("protocol_version", 1)
                .put("highlight_uid", ReaderWire.toUuid(candidate.highlightUid))
                .put("file_sha256", candidate.fileSha256)
                .put("expected_version", version)
                .put("after_id", cursor ?: JSONObject.NULL)
            val response = client.feedbackPage(body)
            require(
                response.getString("highlight_uid") == ReaderWire.toUuid(candidate.highlightUid) &&
                    response.getString("file_sha256") == candidate.fileSha256
            )
            if (response.getString("status") == "unavailable") return null
            require(response.getString("status") == "page")
            require(response.getString("feedback_version") == version)
            val noteId = response.getString("note_id")
            require(idPattern.matches(noteId) && response.get("favorite") is Boolean)
            require(response.getInt("insight_count") >= 0 && response.getInt("inspire_count") >= 0)
            metadata?.let {
                require(listOf("note_id", "favorite", "insight_count", "inspire_count")
                    .all { key -> it.get(key) == response.get(key) })
            }
            if (metadata == null) metadata = response
            val page = response.getJSONArray("lights")
            require(page.length() <= 20)
            var previous = cursor
            for (index in 0 until page.length()) {
                val item = page.getJSONObject(index)
                val itemId = item.getString("id")
                require(idPattern.matches(itemId) && ids.add(itemId))
                // Ids must rise strictly across the whole download, compared by length first, so
                // "99" comes before "100"; a later page's first id must exceed the cursor.
                previous?.let { old -> require(itemId.length > old.length || (itemId.length == old.length && itemId > old)) }
                val type = item.getInt("type")
                require(type in 1..2 && item.get("text") is String && item.getInt("media_count") >= 0)
                // Type 2 entries are stored with empty text and a zero media count.
                if (item.getInt("type") == 2) {
                    item.put("text", "").put("media_count", 0)
                }
                lights.put(item)
                previous = itemId
            }
            // next is the cursor when present, and it must equal the last id of a non-empty page.
            val next = lights.takeIf { !response.isNull("next_cursor") }?.let {
                response.getString("next_cursor")
            }
            next?.let { require(page.length() > 0 && it == previous) }
            // The sum is taken as Long so two large Int counts cannot overflow; counts of 3 and 2
            // allow at most 5 lights so far.
            require(
                lights.length() <=
                    metadata.getInt("insight_count").toLong() + metadata.getInt("inspire_count"),
            )
            if (next == null) {
                val insightCount = (0 until lights.length()).count {
                    lights.getJSONObject(it).getInt("type") == 1
                }
                // On the last page, 3 type-1 and 2 type-2 lights must match insight_count 3 and
                // inspire_count 2 exactly.
                require(insightCount == metadata.getInt("insight_count") &&
                    lights.length() - insightCount == metadata.getInt("inspire_count"))
                return ReaderFeedbackEntity(
                    partitionKey = key,
                    highlightUid = candidate.highlightUid,
                    fileSha256 = candidate.fileSha256,
                    noteId = metadata.getString("note_id"),
                    favorite = metadata.getBoolean("favorite"),
                    insightCount = insightCount,
                    inspireCount = lights.length() - insightCount,
                    version = version,
                    lightsJson = lights.toString(),
                    syncedAt = System.currentTimeMillis(),
                )
            }
            cursor = next
        }
        // Reached only when current() is false, before the first request or between pages.
        throw IllegalArgumentException("同步账号或开关已变化")
    }
}
