/*
 * Runs the reader sync pass and settles its results. drain holds one mutex, so only one pass runs
 * at a time, and it checks the identity backoff before calling the gateway's identity. It then
 * runs the drain block in a transaction and uploads due outbox rows, books first and then
 * progress. Each reply is settled through acceptCurrent or a failure rule, and afterwards the pass
 * pulls cloud changes and refreshes feedback. Every write step first checks drainStillCurrent and
 * stops with TargetChanged once the configured target differs. The conflict helpers record
 * acknowledgements and merge results, and the public resolve and retry calls hand off to
 * package-level functions.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ReaderIdentityAttemptEntity
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 光语阅读同步：上传待发队列、拉取他端变更、刷新反馈，并处理冲突。 */
object ReaderSyncEngine {
    /** Thrown when the configured target changes while a drain or resolution is running. */
    class TargetChanged : IllegalStateException("同步配置已变化")

    /** Outcome of settling one sent row: accepted, or held back with the cloud's conflict. */
    data class Acceptance(val accepted: Boolean, val conflict: JSONObject? = null)

    /**
     * Describes one blocked outbox row for display; the read-only properties after the constructor
     * expose the same fields under a second set of names.
     */
    data class BlockedItem(
        val id: Long,
        val bookTitle: String,
        val bodyPreview: String,
        val reason: String,
        val cloudHighlightDeleted: Boolean,
        val conflictCurrentText: String,
        val conflictCurrentOperation: String,
        val conflictCurrentBaselineConfirmed: Boolean,
        val retryable: Boolean,
        val payloadAnnotation: String,
        val conflictCurrentAnnotation: String,
        val payloadExpectedServerVersion: Long,
        val conflictCurrentSyncVersion: Long,
        val isBookMetadataConflict: Boolean,
        val metadataConflictJson: String,
        val metadataCurrentEtag: String,
        val diagnosticJson: String,
        val changedFieldsText: String,
        val currentServerJson: String,
        val blockedCode: String? = null,
    ) {
        val title: String get() = bookTitle
        val excerpt: String get() = bodyPreview
        val cloudOperation: String get() = conflictCurrentOperation
        val cloudExcerpt: String get() = conflictCurrentText
        val localAnnotation: String get() = payloadAnnotation
        val cloudAnnotation: String get() = conflictCurrentAnnotation
        val difference: String get() = changedFieldsText
        val localJson: String get() = diagnosticJson
        val cloudJson: String get() = currentServerJson
        val cloudMetadata: String get() = metadataConflictJson
        val isBookMetadata: Boolean get() = isBookMetadataConflict
        /** Holds the queue entry's revision. */
        val revision: Long get() = payloadExpectedServerVersion
        val serverVersion: Long get() = conflictCurrentSyncVersion
        val metadataEtag: String get() = metadataCurrentEtag
        val canOverwrite: Boolean get() = conflictCurrentBaselineConfirmed
        /**
         * True unless the block code is one a plain retry cannot clear: conflicts, auth, owner
         * mismatch, metadata-baseline and progress blocks.
         */
        val canRetry: Boolean get() = retryable
        /**
         * Counts as a conflict when the block code is "conflict", and also for any book metadata
         * conflict, whatever its block code.
         */
        val isConflict: Boolean get() = blockedCode == "conflict" || isBookMetadataConflict
    }

    /**
     * Makes the raw gateway for a target; drain wraps it in a ReaderCooldownGateway before using
     * it.
     */
    internal val gatewayFactory: (ReaderTarget) -> ReaderGateway = ReaderGatewayFactory

    /**
     * Serializes passes: a second drain call suspends until the running one has finished, rather
     * than running alongside it.
     */
    private val drainLock = Mutex()
    /**
     * A pass reads at most this many due rows; any further rows wait for a later pass.
     */
    private const val SEND_LIMIT = 200

    /** Runs one sync pass for the current target and returns the text shown as the last result. */
    suspend fun drain(context: Context, manual: Boolean = false, force: Boolean = false): String = withContext(Dispatchers.IO) {
        // Uses the application context so the pass does not keep a reference to the calling
        // screen.
        val app = context.applicationContext
        // With no current target the call returns at once: it takes no lock, publishes no status
        // and records no metrics.
        val target = ReaderTargets.current(app) ?: return@withContext "光语同步未开启"
        drainLock.withLock {
            SyncStatusProjection.readerActivity.value = target
            val metrics = SyncRunMetrics("reader", if (manual) "manual" else "automatic")
            // The outcome starts as "failed". If an exception other than TargetChanged escapes
            // after the scope is known, the finally block still saves metrics with that value.
            val outcome = Ref.ObjectRef<String>().apply { element = "failed" }
            // Stays null until identity has succeeded. Passes that return early, because of a
            // block, a backoff or an identity error, therefore save no metrics.
            var scope: String? = null
            try {
                val gateway = ReaderCooldownGateway(app, target, gatewayFactory(target))
                val onStage: (SyncStage) -> Unit = {
                    metrics.stage(it)
                    SyncStatusProjection.readerStage.value = it
                }
                // The result pairs the text to show with a completeness flag; the flag decides
                // between the "ok" and "partial" outcomes.
                val result = drainTarget(app, target, gateway, manual, force, onStage) { scope = it }
                metrics.wire(gateway.wireMetrics())
                outcome.element = if (result.second) "ok" else "partial"
                result.first
            } catch (e: TargetChanged) {
                outcome.element = "cancelled"
                "同步配置已变化"
            } finally {
                SyncStatusProjection.readerStage.value = null
                SyncStatusProjection.readerActivity.value = null
                // Metrics are saved only after the stage and activity have been cleared, and only
                // when identity had already set a scope.
                scope?.let { drainSaveMetrics(metrics, app, it, outcome) }
            }
        }
    }

    private suspend fun drainTarget(
        app: Context,
        target: ReaderTarget,
        gateway: ReaderGateway,
        manual: Boolean,
        force: Boolean,
        onStage: (SyncStage) -> Unit,
        onScope: (String) -> Unit,
    ): Pair<String, Boolean> {
        val db = ShuheDatabase.get(app)
        val dao = db.readerSyncDao()
        val store = NoteStore(app)
        val now = System.currentTimeMillis()
        // The identity attempt record is kept per endpoint and fingerprint, so a new token or a
        // new endpoint starts with no backoff.
        val attempt = dao.identityAttempt(target.endpoint, target.fingerprint)
        // A rejected token waits for the user; a failed identity call waits for its backoff.
        if (attempt?.blockedReason != null && !manual) return attempt.blockedReason to false
        // Force alone skips the backoff; manual does not. For example, a retryAt 30 s in the
        // future makes both automatic and manual passes return the stored last error until that
        // time.
        if (attempt != null && attempt.retryAt > now && !force) return "等待重试：${store.lastError}" to false
        val account = try {
            gateway.identity()
        } catch (e: ReaderApiException) {
            // Records the failure first, so the next pass sees the new backoff or block, and then
            // returns before any row is sent.
            recordIdentityFailure(app, db, target, attempt, e)
            store.lastError = e.message.orEmpty()
            return e.message.orEmpty() to false
        }
        // The scope is derived from the target and the account key. It is reported through onScope
        // at once, so drain can save metrics even if a later step throws.
        val key = target.accountKey(account)
        val scope = ResumePullScope.reader(target, key)
        onScope(scope)
        db.withTransaction {
            // The drain block runs inside a single transaction and receives drainStillCurrent, so
            // it can check the target before writing.
            ReaderSyncDrainBlock(app, target, dao, db, account, key, ::drainStillCurrent).run()
        }
        ReaderInitialBackfill.enqueue(app, db, target, key)
        ReaderProgressSync.backfill(app, db, target, key)
        // Only a manual pass calls this, with the current time, before the due rows are read
        // below.
        if (manual) dao.readyForManualSync(target.endpoint, account, System.currentTimeMillis())

        var sent = 0
        var failure: String? = null
        var stop = false
        val rows = dao.dueForIdentity(target.endpoint, account, target.fingerprint, System.currentTimeMillis(), SEND_LIMIT)
            .sortedBy { when (it.kind) { "book" -> 0; "progress" -> 1; else -> 2 } }
        if (rows.isNotEmpty()) onStage(SyncStage(SyncStage.Phase.UPLOADING, 0, rows.size))
        for ((index, queued) in rows.withIndex()) {
            // failRow sets stop after a 401, a 429 or a connection failure; the rows still left
            // wait for a later pass.
            if (stop) break
            // The target is checked before each row. TargetChanged ends the whole pass and is
            // caught in drain.
            if (!drainStillCurrent(app, target)) throw TargetChanged()
            // The row is read again because it may have changed since it was listed; if the lookup
            // returns null, the listed copy is used. The holder lets the steps below replace the
            // row.
            val row = Ref.ObjectRef<ReaderOutboxEntity>().apply { element = dao.pendingById(queued.id) ?: queued }
            // A row whose revision moved on, or which was blocked after listing, is skipped and
            // left for a later pass.
            if (row.element.revision != queued.revision || row.element.blockedReason != null) continue
            if (row.element.kind == "reading") {
                val payload = JSONObject(row.element.payload)
                // A reading row is stamped only when its payload has no _device_uid and its
                // segment belongs to this target's device.
                if (payload.isNull("_device_uid") && dao.segment(row.element.entityUid)?.deviceUid == target.deviceUid) {
                    drainDeviceUidStamp(dao, row, payload, target.deviceUid, app, target)
                }
            }
            if (row.element.kind == "highlight") {
                // An ack stored without a payload (so enqueueing found no capture context on it)
                // takes its local snapshot, and the queued edit takes that snapshot's capture context.
                val ack = dao.ack(key, "highlight", row.element.entityUid)
                // A snapshot is taken only from an ack that has no payload. An ack with a payload,
                // or no ack at all, leaves the row as it is.
                val snapshot = ack?.takeIf { it.payload == null }?.let { ReaderWire.fullSnapshot(it.localSnapshot) }
                if (ack != null && snapshot != null) {
                    // When preparation returns null, the row is not sent in this pass.
                    row.element = db.withTransaction {
                        prepareLegacyCapture(app, target, dao, row.element, key, ack, Ref.ObjectRef<String>().apply { element = snapshot })
                    } ?: continue
                }
            }
            try {
                val data = gateway.send(row.element)
                val acceptance = acceptWithTargetCheck(app, target, db, row.element, data, key)
                // Only accepted rows are counted, so a conflict that was not merged still moves
                // the progress stage forward but does not add to sent.
                if (acceptance.accepted) sent++
                onStage(SyncStage(SyncStage.Phase.UPLOADING, index + 1, rows.size))
            } catch (e: ReaderApiException) {
                // failure keeps only the message of the most recent failed row.
                failure = e.message
                stop = failRow(app, db, dao, target, row.element, e)
            }
        }
        // After a stop the pass does no pull and no feedback refresh, marks the run incomplete and
        // returns the failure text.
        if (stop) {
            finishRun(store, target, sent, failure, false)
            return (failure ?: "") to false
        }

        // A row failure that did not stop the pass already makes the run incomplete, and the &&
        // below keeps it that way.
        var complete = failure == null
        try {
            // The change feed is used when the gateway supports it; otherwise the highlight
            // reconcile, if supported; otherwise the pull counts as complete.
            complete = when {
                gateway.supportsChanges() -> ReaderChangeFeed.run(app, db, target, key, account, gateway, onStage)
                gateway.supportsHighlightPull() -> !ReaderHighlightReconcile.run(app, db, target, key, account, gateway).incomplete
                else -> true
            } && complete
            // Books with no local highlights yet are filled from the cloud.
            if (gateway.supportsHighlightPull()) {
                // A restore error makes the run incomplete, but replaces the failure text only
                // when no earlier failure was recorded.
                ReaderHighlightRestore(app).restore(gateway, onlyEmptyBooks = true).error?.let {
                    complete = false
                    failure = failure ?: it
                }
            }
        } catch (e: CancellationException) {
            // Cancellation and a target change are rethrown so they are not recorded as a pull
            // failure.
            throw e
        } catch (e: TargetChanged) {
            throw e
        } catch (e: Exception) {
            complete = false
            // An exception that is not from the API gets a fixed message instead of its own.
            failure = (e as? ReaderApiException)?.message ?: "光语变更拉取失败"
        }
        // Feedback is refreshed even when the pull failed; a null result adds nothing to the
        // summary.
        val feedback = ReaderFeedbackSync.refresh(app, db, target, key, gateway, force)
        finishRun(store, target, sent, failure, complete)
        // For example, 3 accepted rows and no failure give the count text followed by the feedback
        // text, joined by "；". Any failure text replaces the count.
        val summary = listOfNotNull(
            failure ?: if (sent > 0) "已上报 $sent 项" else "已是最新",
            feedback,
        ).joinToString("；")
        return summary to complete
    }

    /**
     * lastSummary reflects only the count, while the failure, or an empty string when there is
     * none, goes to lastError. The complete-run marker is recorded or invalidated to match.
     */
    private fun finishRun(store: NoteStore, target: ReaderTarget, sent: Int, failure: String?, complete: Boolean) {
        store.lastUploadAt = System.currentTimeMillis()
        store.lastSummary = if (sent > 0) "已上报 $sent 项" else "已是最新"
        store.lastError = failure.orEmpty()
        if (complete) store.recordCompleteRun(target) else store.invalidateCompleteRun(target)
    }

    private suspend fun recordIdentityFailure(
        app: Context,
        db: ShuheDatabase,
        target: ReaderTarget,
        previous: ReaderIdentityAttemptEntity?,
        error: ReaderApiException,
    ) {
        // A 429 is recorded by the cooldown gateway itself.
        if (error.status == 429) return
        db.withTransaction {
            // Skipped when the target has changed, so a failure is never recorded against an
            // endpoint that is no longer in use.
            if (!drainStillCurrent(app, target)) return@withTransaction
            val dao = db.readerSyncDao()
            // The record is read again inside the transaction; previous is used only when no
            // stored record exists.
            val current = dao.identityAttempt(target.endpoint, target.fingerprint) ?: previous
            val attempts = (current?.attempts ?: 0) + 1
            // The backoff doubles from 30 s for each attempt: attempt 1 gives 30 s and attempt 2
            // gives 60 s. From attempt 10 on the shift stops at 9, giving 15,360,000 ms, which is
            // 256 minutes.
            val backoff = (30_000L shl minOf(attempts - 1, 9)).coerceAtMost(6 * 60 * 60 * 1000L)
            // blockedReason is set only for a 401, so any other failure clears an earlier block
            // while keeping the attempt count.
            dao.replaceIdentityAttempt(
                (current ?: ReaderIdentityAttemptEntity(target.endpoint, target.fingerprint, 0, 0L, null)).copy(
                    attempts = attempts,
                    retryAt = System.currentTimeMillis() + backoff,
                    blockedReason = if (error.status == 401) error.message else null,
                ),
            )
        }
    }

    /** Applies the error rules to a row that failed to send; returns true when the pass must stop. */
    private suspend fun failRow(
        app: Context,
        db: ShuheDatabase,
        dao: ReaderSyncDao,
        target: ReaderTarget,
        row: ReaderOutboxEntity,
        error: ReaderApiException,
    ): Boolean {
        val message = error.message.orEmpty()
        return when {
            error.status == 401 -> {
                // The row is failed with the "auth" code, and the identity failure is recorded,
                // which blocks later automatic passes until a manual one.
                dao.failIfRevision(row.id, row.revision, 0L, message, "auth")
                recordIdentityFailure(app, db, target, null, error)
                true
            }
            // The row is left as it is and the pass stops; the cooldown gateway handles the wait.
            error.status == 429 -> true
            error.status == 409 && row.kind == "book_metadata" && error.details != null -> {
                val cloud = error.details
                val json = JSONObject()
                    .put("metadata", cloud.optJSONObject("metadata") ?: JSONObject())
                    .put("metadata_etag", cloud.opt("metadata_etag") ?: JSONObject.NULL)
                // Changes to fields the cloud left alone since the baseline are requeued against the
                // cloud's etag; otherwise the user decides.
                val payload = JSONObject(row.payload)
                // The baseline is the payload's expected_metadata, or failing that the book's
                // acknowledged payload, looked up by file hash. A baseline that cannot be parsed
                // counts as absent.
                val base = payload.optJSONObject("expected_metadata")
                    ?: dao.ack(row.partitionKey, "book", row.fileSha256)?.payload?.let { runCatching { JSONObject(it) }.getOrNull() }
                val metadata = cloud.optJSONObject("metadata")
                val etag = cloud.opt("metadata_etag") as? String
                // Merging needs a baseline, the cloud's metadata, a string etag, and
                // metadataCanMerge to agree. The payload is changed only inside the transaction,
                // after all of these checks pass.
                val merged = base != null && metadata != null && etag != null &&
                    ReaderMerge.metadataCanMerge(base, payload.optJSONObject("changes") ?: JSONObject(), metadata) &&
                    db.withTransaction {
                        payload.remove("expected_metadata")
                        // The requeued payload states the cloud's etag and the next revision, so
                        // the new attempt is checked against the cloud's current state.
                        val next = payload.put("expected_metadata_etag", etag).put("client_revision", row.revision + 1)
                        autoMergeMetadata(app, target, dao, row, next, row.revision + 1)
                    }
                // Otherwise the row is blocked with the cloud's metadata and etag, using JSON null
                // when the etag is missing, and the pass goes on.
                if (!merged) dao.blockMetadataConflict(row.id, row.revision, message, json.toString())
                false
            }
            error.status == 404 && row.kind == "book_metadata" -> {
                dao.failIfRevision(row.id, row.revision, 0L, message, "remote_reject")
                false
            }
            error.retryable || error.connectionFailure -> {
                // The backoff uses the row's own attempt count: 0 attempts give 30 s and 3 give
                // 240 s, with at most 256 minutes.
                val backoff = (30_000L shl minOf(row.attempts, 9)).coerceAtMost(6 * 60 * 60 * 1000L)
                dao.failIfRevision(row.id, row.revision, System.currentTimeMillis() + backoff, message)
                // Only a connection failure stops the pass; a retryable server error lets the rest
                // of the rows continue.
                error.connectionFailure
            }
            else -> {
                // Any other error fails the row with "remote_reject" and no retry time.
                dao.failIfRevision(row.id, row.revision, 0L, message, "remote_reject")
                false
            }
        }
    }

    /**
     * Settles a row the cloud has received. Progress, book and metadata rows are always accepted.
     * Other kinds read their single result, which is applied, duplicate, missing_book or conflict,
     * and any other status throws.
     */
    internal suspend fun acceptCurrent(
        context: Context,
        db: ShuheDatabase,
        row: ReaderOutboxEntity,
        data: JSONObject,
        key: String,
        target: ReaderTarget,
    ): Acceptance {
        val dao = db.readerSyncDao()
        when (row.kind) {
            "progress" -> {
                ReaderProgressSync.accept(context, db, row, data, key, target)
                return Acceptance(true)
            }
            "book", "book_metadata" -> {
                db.withTransaction { acceptCurrentRow(row, context, db, target, key, data, dao, 0L) }
                return Acceptance(true)
            }
        }
        val result = resultFor(row, data)
        when (result.optString("status")) {
            "applied", "duplicate" -> {
                // A highlight must come back with a server version; without one the reply is
                // treated as an API error rather than accepted.
                val version = if (row.kind == "highlight") {
                    ReaderWire.integer(result.opt("server_version"))
                        ?: throw ReaderApiException(0, "光语划线回执缺少版本", true)
                } else 0L
                db.withTransaction {
                    if (row.kind == "highlight") {
                        acceptCurrentRow(row, context, db, target, key, result, dao, version)
                    } else {
                        // Rows other than highlights are simply removed from the queue, keyed by
                        // the revision that was sent.
                        dao.deleteIfRevision(row.id, row.revision)
                    }
                }
                return Acceptance(true)
            }
            "missing_book" -> {
                db.withTransaction { acceptCurrentOutcome(dao, key, row, context, target) }
                // A missing book is recorded, but the row does not count as accepted.
                return Acceptance(false)
            }
            "conflict" -> {
                val current = result.optJSONObject("current")
                // The version comes from the result, or else from the current record, or else is
                // 0.
                val version = ReaderWire.integer(result.opt("server_version"))
                    ?: current?.let { ReaderWire.integer(it.opt("server_version")) } ?: 0L
                val json = JSONObject()
                    .put("status", "conflict")
                    .put("reason", result.optString("reason", "cloud_changed"))
                    .put("server_version", version)
                    .put("current", current ?: JSONObject.NULL)
                val resolved = db.withTransaction {
                    // Without a current cloud record, the conflict is reported as unresolved
                    // without trying a merge.
                    current != null && reconcileConflict(context, db, row, key, current, version, target, json)
                }
                return Acceptance(resolved, json)
            }
            else -> throw ReaderApiException(0, "光语回执状态无效", true)
        }
    }

    /** The single per-row result of a highlight or reading-record upload. */
    private fun resultFor(row: ReaderOutboxEntity, data: JSONObject): JSONObject {
        // Exactly one result is expected; a missing array or any other count throws.
        val results = data.optJSONArray("results") ?: throw ReaderApiException(0, "光语回执缺失", true)
        if (results.length() != 1) throw ReaderApiException(0, "光语回执数量错误", true)
        val result = results.getJSONObject(0)
        val uid = if (row.kind == "highlight") result.optString("highlight_uid") else result.optString("segment_uid")
        // The returned uid must match the row after both are passed through ReaderWire.toUuid.
        if (ReaderWire.toUuid(uid) != ReaderWire.toUuid(row.entityUid)) throw ReaderApiException(0, "光语回执不匹配", true)
        return result
    }

    /** The sent payload stamped with the server's confirmation. */
    internal fun confirmedHighlightSnapshot(row: ReaderOutboxEntity, result: JSONObject): String? {
        // Returns null when the sent payload is not valid JSON or the result has no server
        // version; the highlight numbers are copied only when they are present.
        val payload = runCatching { JSONObject(row.payload) }.getOrNull() ?: return null
        val version = ReaderWire.integer(result.opt("server_version")) ?: return null
        payload.put("server_version", version)
        ReaderWire.integer(result.opt("highlight_number"))?.let { payload.put("highlight_number", it) }
        ReaderWire.integer(result.opt("highlight_number_max"))?.let { payload.put("highlight_number_max", it) }
        return payload.toString()
    }

    /**
     * Keeps the local highlight as decided: later pulls leave it alone, and a later local edit is
     * merged against [current] when the cloud copy is acknowledged as well.
     */
    internal suspend fun preserveLocalDecision(
        context: Context,
        target: ReaderTarget,
        db: ShuheDatabase,
        row: ReaderOutboxEntity,
        key: String,
        current: JSONObject?,
        serverVersion: Long,
        ackCloud: Boolean,
    ) {
        // Throws only when the target is neither the current one nor the configured one.
        if (!drainStillCurrent(context, target) && ReaderTargets.configured(context) != target) throw TargetChanged()
        val dao = db.readerSyncDao()
        val previous = dao.ack(key, "highlight", row.entityUid)
        val local = db.highlightDao().findByUidAliases(row.entityUid, row.entityUid.replace("-", ""))
        // The snapshot prefers the live highlight, found by its uid with or without hyphens, then
        // the row's local snapshot, then the sent payload.
        val snapshot = local?.let { ReaderHighlightState.snapshot(it, row.fileSha256).toString() }
            ?: row.localSnapshot ?: row.payload
        // Without an earlier ack, a new one starts from the row's revision with updatedAt 0.
        val base = previous ?: ReaderAckEntity(key, "highlight", row.entityUid, row.revision, updatedAt = 0L)
        dao.putAck(
            base.copy(
                serverVersion = if (ackCloud) serverVersion else base.serverVersion,
                payload = if (ackCloud) current?.toString() ?: base.payload else base.payload,
                updatedAt = System.currentTimeMillis(),
                localSnapshot = snapshot,
                preserveLocal = true,
                decisionRevision = row.revision,
            ),
        )
    }

    /** Copies the cloud's highlight number into [payload]; null when [cloud] is another highlight or book. */
    internal fun withCloudWireNumber(payload: JSONObject, cloud: JSONObject?): JSONObject? {
        // Works on a copy made from the payload's text, so the caller's payload is left untouched.
        // Only highlight_number is taken from the cloud.
        if (cloud == null) return null
        if (ReaderWire.toUuid(cloud.optString("highlight_uid")) != ReaderWire.toUuid(payload.optString("highlight_uid")) ||
            cloud.optString("file_sha256") != payload.optString("file_sha256")
        ) return null
        val copy = JSONObject(payload.toString())
        ReaderWire.integer(cloud.opt("highlight_number"))?.let { copy.put("highlight_number", it) }
        return copy
    }

    /** Writes the cloud record (or its delete) into the local highlight; false for an unusable record. */
    internal suspend fun applyCloudRecord(db: ShuheDatabase, local: HighlightEntity, record: JSONObject, now: Long): Boolean {
        // A record for another uid is rejected before anything is written.
        if (ReaderWire.toUuid(record.optString("highlight_uid")) != ReaderWire.toUuid(local.uid)) return false
        val dao = db.highlightDao()
        when (record.optString("operation")) {
            "delete" -> {
                dao.markDeleted(local.id, now)
                return true
            }
            "upsert" -> Unit
            else -> return false
        }
        // An upsert needs integer spine, start and end values and a string text. For example,
        // start 10 with end 10 is rejected, as is any negative spine or start.
        val spine = ReaderWire.integer(record.opt("spine"))?.toInt() ?: return false
        val start = ReaderWire.integer(record.opt("start"))?.toInt() ?: return false
        val end = ReaderWire.integer(record.opt("end"))?.toInt() ?: return false
        val text = record.opt("text") as? String ?: return false
        if (spine < 0 || start < 0 || end <= start) return false
        // Color and style fall back to the local values. An annotation or chapter title that is
        // missing or JSON null is written as null.
        dao.updateFromDavV2(
            local.id,
            spine,
            start,
            end,
            record.optString("color", local.color),
            record.optString("style", local.style),
            text,
            if (record.has("annotation") && !record.isNull("annotation")) record.optString("annotation") else null,
            if (record.has("chapter_title") && !record.isNull("chapter_title")) record.optString("chapter_title") else null,
            null,
            now,
        )
        return true
    }

    internal suspend fun updateLocalFromRecord(db: ShuheDatabase, h: HighlightEntity, record: JSONObject, now: Long) {
        // The success flag from applyCloudRecord is discarded here.
        applyCloudRecord(db, h, record, now)
    }

    /** Acknowledges the cloud copy as the settled state of the row and drops the queued edit. */
    internal suspend fun ackCloud(
        context: Context,
        target: ReaderTarget,
        db: ShuheDatabase,
        dao: ReaderSyncDao,
        key: String,
        row: ReaderOutboxEntity,
        current: JSONObject,
        serverVersion: Long,
        now: Long,
    ) {
        // The cloud's numbers are taken first; the ack then stores the cloud record as its
        // payload, plus a snapshot of the local highlight, or null when there is none.
        ReaderNumbers.accept(context, db, target, key, row.entityUid, row.fileSha256, current)
        val local = db.highlightDao().findByUidAliases(row.entityUid, row.entityUid.replace("-", ""))
        dao.putAck(
            ReaderAckEntity(
                key, "highlight", row.entityUid, row.revision, serverVersion, null, current.toString(), null, now,
                local?.let { ReaderHighlightState.snapshot(it, row.fileSha256).toString() },
            ),
        )
        // The queued edit is removed only after the ack has been written.
        dao.deleteIfRevision(row.id, row.revision)
    }

    /**
     * Tries a three-way merge of the queued edit with the cloud row; otherwise blocks the row as a
     * conflict for the user. Returns true when the merge settled it.
     */
    internal suspend fun reconcileConflict(
        context: Context,
        db: ShuheDatabase,
        outbox: ReaderOutboxEntity,
        key: String,
        cloudRow: JSONObject,
        version: Long,
        target: ReaderTarget,
        conflict: JSONObject? = null,
    ): Boolean {
        val dao = db.readerSyncDao()
        val sent = JSONObject(outbox.payload)
        // The base is the last state both sides agreed on: the acknowledged snapshot.
        val ack = dao.ack(key, "highlight", outbox.entityUid)
        // The merge base is the ack's local snapshot, or else its payload. Without an ack, or with
        // text that cannot be parsed, no merge is tried and the row is blocked.
        val base = (ack?.localSnapshot ?: ack?.payload)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val now = System.currentTimeMillis()
        val merged = base?.let { ReaderMerge.merge(it, sent, cloudRow) }
        if (merged != null) {
            val revision = outbox.revision + 1
            // The merged edit is re-based on the cloud version, gets the next revision and a new
            // mutation uid, so it goes out as a fresh mutation.
            val next = merged
                .put("base_version", version)
                .put("client_revision", revision)
                .put("mutation_uid", UUID.randomUUID().toString())
            if (autoResolveConflict(
                    context, target, dao, outbox, key, sent, db, outbox.entityUid.replace("-", ""), next, now, cloudRow, revision,
                )
            ) return true
        }
        // A conflict JSON supplied by the caller is kept as it is; otherwise a conflict record
        // with reason "cloud_changed" is built from the cloud row.
        val json = conflict ?: JSONObject()
            .put("status", "conflict")
            .put("reason", "cloud_changed")
            .put("server_version", version)
            .put("current", cloudRow)
        dao.blockConflict(outbox.id, outbox.revision, json.optString("reason"), json.toString())
        return false
    }

    /**
     * This call and the resolution calls below hand off to package-level functions of the same or
     * a related name.
     */
    suspend fun blockedForCurrent(context: Context): List<BlockedItem> =
        com.zentano.shuhe.sync.blockedForCurrent(context)

    suspend fun identityIssue(context: Context): String? = identityIssueLookup(context)

    suspend fun stopUpload(context: Context, id: Long, revision: Long, serverVersion: Long = -1L): Boolean =
        stopUploadBody(context, id, revision)

    suspend fun adoptCloud(context: Context, id: Long, revision: Long, serverVersion: Long): Boolean =
        com.zentano.shuhe.sync.adoptCloud(context, id, revision, serverVersion)

    suspend fun keepBoth(context: Context, id: Long, revision: Long, serverVersion: Long): Boolean =
        com.zentano.shuhe.sync.keepBoth(context, id, revision, serverVersion)

    suspend fun resolveConflict(context: Context, id: Long, keepCloud: Boolean, revision: Long, serverVersion: Long): Boolean =
        com.zentano.shuhe.sync.resolveConflict(context, id, keepCloud, revision, serverVersion)

    suspend fun resolveAllConflicts(context: Context, keepCloud: Boolean): Pair<Int, Int> =
        com.zentano.shuhe.sync.resolveAllConflicts(context, keepCloud)

    suspend fun useCloudAll(context: Context): String = batchText(resolveAllConflicts(context, true))

    suspend fun useLocalAll(context: Context): String = batchText(resolveAllConflicts(context, false))

    /**
     * first counts the conflicts resolved and second those left for individual choice; for
     * example, (3, 0) gives the short text and (3, 2) the longer one.
     */
    private fun batchText(result: Pair<Int, Int>): String =
        if (result.second == 0) "已处理 ${result.first} 项冲突"
        else "已处理 ${result.first} 项，仍有 ${result.second} 项需要单独选择"

    suspend fun resolveMetadataConflict(context: Context, id: Long, keepCloud: Boolean, revision: Long, etag: String): Boolean =
        coroutineScope { ResolveMetadataConflictAction(context, keepCloud, id, revision, etag)(this) }

    suspend fun resolveHighlightMerged(context: Context, id: Long, remoteFields: Set<String>, revision: Long, serverVersion: Long): Boolean =
        coroutineScope { resolveHighlightMergedBlock(context, id, revision, serverVersion, remoteFields) }

    suspend fun resolveMetadataMerged(context: Context, id: Long, useLocalFields: Set<String>, revision: Long, etag: String): Boolean =
        coroutineScope { resolveMetadataMergedSync(context, id, revision, etag, useLocalFields) }

    suspend fun retryBlocked(context: Context, id: Long): Boolean =
        coroutineScope { retryBlockedSync(context, id) }
}

/** A drain step may only write while the target it started with is still the current one. */
internal fun drainStillCurrent(context: Context, target: ReaderTarget): Boolean =
    ReaderTargets.current(context) == target
