/*
 * Turns database rows, shared preferences and in-memory activity flags into a two-channel status
 * snapshot, one channel for the reader service and one for WebDAV, each with a state, counts and a
 * suggested action. observe listens for table and preference changes through changes, combines
 * them with the activity flows, and reads a fresh snapshot inside one Room transaction for each
 * signal. buildSnapshot gathers the raw facts for each channel and passes them to project, which
 * picks state and action by a fixed priority order. The activity flows are shared mutable state
 * set outside this object and are compared against the current target to decide whether a channel
 * counts as running.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.content.SharedPreferences

import androidx.room.InvalidationTracker
import androidx.room.withTransaction

import com.zentano.shuhe.data.db.ShuheDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.transformLatest

import org.json.JSONObject

/**
 * Projects the state of the reader and WebDAV sync channels into user-facing status.
 */
object SyncStatusProjection {
    /**
     * The priority between states comes from the when in project, not from the order declared
     * here.
     */
    enum class State { RUNNING, CONFLICT, FAILED, PENDING, PAUSED, UNCONFIGURED, IDLE, SYNCED }
    enum class Action {
        NONE, VIEW_ISSUES, ENTER_TOKEN, WAIT_NETWORK, WAIT_STORAGE, RETRY_AFTER_CLEARING, VIEW_DETAILS,
        CHECK_CLOUD_POSITION, ENABLE, SYNC,
    }
    /**
     * Each reason's text is shown only when a PENDING channel has no counted rows; several reasons
     * are joined in set order.
     */
    enum class PendingReason(val message: String) {
        BOOK("书籍待登记"),
        HIGHLIGHT("划线变更待同步"),
        READING("阅读记录待上传"),
        PROGRESS("本机阅读位置待上传"),
        RECONCILE("划线尚未拉取完"),
        PROGRESS_REFRESH("阅读位置尚未刷新"),
    }

    /**
     * Holds the projected result for one channel; only state, counts, action and flags are stored,
     * and the display text is derived from them.
     */
    data class Channel(
        val state: State,
        val pendingCount: Int = 0,
        val issueCount: Int = 0,
        val action: Action = Action.NONE,
        val retryAt: Long = 0L,
        val confirmed: Boolean = false,
        val configured: Boolean = true,
        val enabled: Boolean = true,
        val hasMoreWork: Boolean = false,
        val reasons: Set<PendingReason> = emptySet(),
    ) {
        /**
         * Computed on every access, so a copy with new reasons or counts changes the text; for
         * example CONFLICT with issueCount 3 puts 3 in front of the fixed suffix.
         */
        val message: String get() = when (state) {
            State.RUNNING -> "同步中"
            State.CONFLICT -> "$issueCount 项需要处理"
            State.FAILED -> when (action) {
                Action.ENTER_TOKEN -> "同步需要检查配置"
                Action.VIEW_DETAILS -> "同步内容需要检查"
                Action.CHECK_CLOUD_POSITION -> "阅读位置需要新的本机移动"
                Action.WAIT_NETWORK -> "等待自动重试"
                else -> "同步失败，可重试"
            }
            // A positive pendingCount wins over reasons, so queued rows hide the more specific
            // reason texts.
            State.PENDING -> when {
                pendingCount > 0 -> "$pendingCount 项待传"
                reasons.isNotEmpty() -> reasons.joinToString("；") { it.message }
                else -> "待继续同步"
            }
            State.PAUSED -> when {
                pendingCount > 0 -> "已暂停，$pendingCount 项待传"
                hasMoreWork -> "已暂停，有待同步内容"
                else -> "同步已暂停"
            }
            State.UNCONFIGURED -> if (enabled) "请配置同步" else "同步未启用"
            State.IDLE -> "尚未同步"
            State.SYNCED -> if (confirmed) "已同步" else "暂无待上传"
        }
    }

    data class Snapshot(val reader: Channel, val dav: Channel)

    /**
     * Holds the reader target being synced right now; busy is true only when it equals the
     * configured target.
     */
    internal val readerActivity = MutableStateFlow<ReaderTarget?>(null)
    internal val davActivity = MutableStateFlow<String?>(null)
    internal val readerStage = MutableStateFlow<SyncStage?>(null)
    internal val davStage = MutableStateFlow<SyncStage?>(null)

    /**
     * Each signal recomputes the whole snapshot, and distinctUntilChanged drops results equal to
     * the previous one, so repeated invalidations with no visible effect emit nothing.
     */
    fun observe(context: Context): Flow<Snapshot> {
        return combine(
            changes(context),
            readerActivity,
            davActivity,
        ) { _, reader, dav ->
            reader to dav
        }.mapLatest {
            // mapLatest cancels a snapshot read still in progress when a newer signal arrives, so
            // only the latest database state is projected.
            snapshot(context)
        }.transformLatest { current ->
            emit(current)
            // A retry time in the future changes the projected state once it passes.
            val now = System.currentTimeMillis()
            // Only retry times still in the future count; for example reader retryAt = now + 5000
            // and dav retryAt = 0 gives 5000 ms to wait, then one more snapshot is emitted.
            val retryAt = listOf(current.reader.retryAt, current.dav.retryAt).filter { it > now }.minOrNull()
            if (retryAt != null) {
                // After the wait, retryAt > now is false in project, so the reader channel can
                // leave FAILED with WAIT_NETWORK; a newer upstream value cancels this wait through
                // transformLatest.
                delay(retryAt - now)
                emit(snapshot(context))
            }
        }.distinctUntilChanged().flowOn(Dispatchers.IO)
    }
    /**
     * Reads all status inputs inside one database transaction.
     */
    suspend fun snapshot(context: Context): Snapshot = ShuheDatabase.get(context).withTransaction { buildSnapshot(context) }

    /**
     * Runs inside the transaction opened by snapshot, so the reader and DAV reads see one
     * consistent database state.
     */
    private suspend fun buildSnapshot(context: Context): SyncStatusProjection.Snapshot {
        val database = ShuheDatabase.get(context)
        val noteStore = NoteStore(context)
        val davStore = SyncStore(context)
        val target = ReaderTargets.configured(context)
        val identity = target?.let { database.readerSyncDao().identity(it.endpoint, it.fingerprint) }
        // With no identity row, status falls back to the unbound key; otherwise the bound account
        // uid selects accountKey.
        val identityKey = target?.let { if (identity == null) it.unboundKey else identity.accountUid.let(it::accountKey) }
        // Status rows are read for both the identity key and the unbound key; with no target there
        // are no rows and every reader count is zero.
        val rows = if (target != null && identityKey != null)
            database.readerSyncDao().statusRows(identityKey, target.unboundKey)
        else emptyList()
        val pendingReaderAttempt = target?.let { database.readerSyncDao().identityAttempt(it.endpoint, it.fingerprint) }
        // Only rows with a blocked reason count as issues; the flags below classify them by
        // blockedCode.
        val readerBlocked = rows.filter { it.blockedReason != null }
        // A book-metadata row blocked with the cloud's metadata is a conflict too (BlockedItem.isConflict).
        val conflict = readerBlocked.any { it.blockedCode == "conflict" || it.kind == "book_metadata" && it.conflictJson != null }
        val remoteStale = readerBlocked.any {
            it.blockedCode in setOf("progress_stale", "progress_conflict")
        }
        // Any blocked code outside the four listed ones, including a null code, marks the row for
        // inspection and leads to VIEW_DETAILS.
        val failed = readerBlocked.any {
            it.blockedCode !in setOf("conflict", "auth", "progress_stale", "progress_conflict")
        }
        // A blocked identity attempt needs new configuration even when no status row is blocked.
        val auth = pendingReaderAttempt?.blockedReason != null ||
            readerBlocked.any { it.blockedCode == "auth" }
        val rateLimitedUntil = pendingReaderAttempt?.rateLimitedUntil ?: 0L
        // Queued highlight uids pass through ReaderWire.toUuid so they can be compared with the
        // uids built the same way in unqueuedReaderChanges.
        val highlights = rows.filter { it.kind == "highlight" }.map { ReaderWire.toUuid(it.entityUid) }.toSet()
        // Collects reasons for work that is not yet in the outbox; a mutable set lets the
        // RECONCILE and PROGRESS_REFRESH checks below add to it without duplicates.
        val unqueued = when {
            target == null || identityKey == null -> mutableSetOf()
            else -> SyncStatusProjection.unqueuedReaderChanges(database, target, identityKey, highlights)
                .toMutableSet().also {
                    if (ReaderChangeFeed.dueAt(database, target, identityKey) != null)
                        it += SyncStatusProjection.PendingReason.RECONCILE
                }
        }
        // A reconcile left incomplete in the note store also gives RECONCILE; adding it twice has
        // no effect on the set.
        if (identityKey?.let(noteStore::hasIncompleteReconcile) == true)
            unqueued += SyncStatusProjection.PendingReason.RECONCILE
        if (target?.let(noteStore::hasPendingProgressRefresh) == true)
            unqueued += SyncStatusProjection.PendingReason.PROGRESS_REFRESH
        // The local failed value goes in as inspect, while the failed argument is built from the
        // stored error text and any attempt counters above zero.
        val reader = SyncStatusProjection.project(
            enabled = noteStore.enabled,
            configured = target != null,
            busy = SyncStatusProjection.readerActivity.value == target && target != null,
            pending = rows.size,
            issues = readerBlocked.size,
            conflict = conflict,
            needsConfig = auth,
            needsMovement = remoteStale,
            failed = noteStore.lastError.isNotBlank() ||
                rows.any { it.attempts > 0 } || (pendingReaderAttempt?.attempts ?: 0) > 0,
            retryAt = rateLimitedUntil,
            confirmed = target?.let(noteStore::hasCompleteRun) == true,
            hasMoreWork = unqueued.isNotEmpty(),
            inspect = failed,
        ).copy(reasons = unqueued)
        // The account uid becomes part of the DAV key only when the DAV source is "note";
        // otherwise the key is built from null.
        val davTarget = davStore.targetKey(
            if (davStore.source == "note") identity?.accountUid else null,
        )
        val davConflicts = database.davSyncDao().conflicts(davTarget).size
        val davDue = database.davSyncDao().pending(davTarget).size
        // The && chain runs the costly hasUnpublishedDavChanges scan only when DAV is configured
        // and nothing is due or in conflict.
        val davFull = davStore.isConfigured() && davDue == 0 && davConflicts == 0 &&
            SyncStatusProjection.hasUnpublishedDavChanges(context, database, davStore, davTarget)
        // The DAV channel never asks for config or movement and has no retry time, so it reaches
        // FAILED only through a non-blank current error.
        val dav = SyncStatusProjection.project(
            enabled = davStore.enabled,
            configured = davStore.isConfigured(),
            busy = SyncStatusProjection.davActivity.value == davStore.fullFingerprint(),
            pending = davDue,
            issues = davConflicts,
            conflict = davConflicts > 0,
            needsConfig = false,
            needsMovement = false,
            failed = davStore.currentError.isNotBlank(),
            retryAt = 0L,
            confirmed = davStore.lastSyncAt > 0L &&
                davStore.alreadyCovered(davStore.fullRequested, davStore.fullFingerprint()),
            hasMoreWork = davStore.fullRequested > davStore.fullCompleted || davFull,
        )
        return SyncStatusProjection.Snapshot(reader, dav)
    }

    /**
     * Turns raw facts into a Channel; the first matching case in the when decides the state, so an
     * unconfigured channel shows UNCONFIGURED even while busy or in conflict.
     */
    internal fun project(
        enabled: Boolean,
        configured: Boolean,
        busy: Boolean,
        pending: Int,
        issues: Int,
        conflict: Boolean,
        needsConfig: Boolean,
        needsMovement: Boolean,
        failed: Boolean,
        retryAt: Long,
        confirmed: Boolean,
        hasMoreWork: Boolean = false,
        inspect: Boolean = false,
    ): Channel {
        // now is read once so the state, the issue count and the action all use the same
        // comparison with retryAt.
        val now = System.currentTimeMillis()
        val state = when {
            !configured -> State.UNCONFIGURED
            !enabled -> State.PAUSED
            busy -> State.RUNNING
            conflict -> State.CONFLICT
            // For example failed = true with pending = 4 gives FAILED, not PENDING, because
            // failure checks come first.
            needsConfig || needsMovement || inspect || failed || retryAt > now -> State.FAILED
            pending > 0 || hasMoreWork -> State.PENDING
            !confirmed -> State.IDLE
            else -> State.SYNCED
        }
        // Example for issueCount: issues = 0 with failed = true gives 1; issues = 2 gives 2; a
        // paused or unconfigured channel always gives 0.
        return Channel(
            state = state,
            pendingCount = pending,
            // A failure without a recorded issue still counts as one issue.
            issueCount = if (!enabled || !configured) 0 else issues + if (issues != 0 || (!needsConfig && !failed && retryAt <= now)) 0 else 1,
            action = when (state) {
                State.RUNNING -> Action.NONE
                State.CONFLICT -> Action.VIEW_ISSUES
                // Within FAILED, a config need wins, then inspection, then cloud movement, then a
                // pending retry time; anything else is a plain retry.
                State.FAILED -> if (needsConfig) Action.ENTER_TOKEN
                    else if (inspect) Action.VIEW_DETAILS else if (needsMovement) Action.CHECK_CLOUD_POSITION else if (retryAt > now) Action.WAIT_NETWORK else Action.RETRY_AFTER_CLEARING
                State.PAUSED -> Action.ENABLE
                State.UNCONFIGURED -> Action.ENTER_TOKEN
                else -> Action.SYNC
            },
            retryAt = retryAt,
            confirmed = confirmed,
            configured = configured,
            enabled = enabled,
            hasMoreWork = hasMoreWork,
        )
    }

    // Emits whenever a sync-related table or preference file changes, plus once on start.
    private fun changes(context: Context): Flow<Unit> = callbackFlow {
        // Signals carry no data; each one only tells observe to read everything again.
        val database = ShuheDatabase.get(context)
        val tables = arrayOf(
            "reader_identity", "reader_identity_attempt", "reader_ack", "reader_segments",
            "reader_highlight_owner", "reader_book_owner", "dav_events", "dav_conflicts",
            "dav_applied", "books", "highlights", "progress", "reading_sessions",
            "sync_cursors", "sync_records"
        )
        // reader_outbox is passed as the first table and the array adds the rest, so a write to
        // any of them invalidates the observer.
        val observer = object : InvalidationTracker.Observer("reader_outbox", *tables) {
            override fun onInvalidated(tables: Set<String>) { trySend(Unit) }
        }
        // These are the two preference files whose values feed the snapshot through the note and
        // WebDAV stores.
        val preferences = listOf("note", "webdav").map {
            context.getSharedPreferences(it, Context.MODE_PRIVATE)
        }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        database.invalidationTracker.addObserver(observer)
        preferences.forEach { it.registerOnSharedPreferenceChangeListener(listener) }
        // The first send makes observe produce a snapshot before any table or preference changes.
        trySend(Unit)
        // Runs when the collector stops, removing the observer and the listeners so they do not
        // outlive the flow.
        awaitClose {
            database.invalidationTracker.removeObserver(observer)
            preferences.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) }
        }
    }

    private suspend fun unqueuedReaderChanges(
        db: ShuheDatabase,
        target: ReaderTarget,
        key: String,
        queuedHighlights: Set<String>,
    ): Set<PendingReason> {
        // Insertion order is kept, so the message lists reasons in the order they are found:
        // books, highlights, reading, progress.
        val reasons = linkedSetOf<PendingReason>()
        val readerDao = db.readerSyncDao()
        // Deleted books stay in the map so that highlights and progress for them are found and
        // skipped.
        val books = db.bookDao().allIncludingDeleted().associateBy { it.id }
        val acks = readerDao.statusAcks(key).associateBy { it.kind to it.entityUid }
        val bookOwners = readerDao.statusBookOwners().associateBy { it.fileSha256 }
        val highlightOwners = readerDao.statusHighlightOwners().associateBy { it.highlightUid }
        for (book in books.values) {
            val hash = book.contentHash ?: continue
            // A book needs registering when its file hash is owned by this partition, it is not
            // deleted, and it has no book ack.
            if (bookOwners[hash]?.partitionKey == key && book.deletedAt == null && acks["book" to hash] == null) {
                reasons += PendingReason.BOOK
            }
        }
        for (highlight in db.highlightDao().allIncludingDeleted()) {
            val book = books[highlight.bookId]?.takeIf { it.deletedAt == null } ?: continue
            val hash = book.contentHash ?: continue
            val uid = ReaderWire.toUuid(highlight.uid)
            val owner = highlightOwners[uid]?.partitionKey
            // A highlight owned by another partition is skipped; one with no owner counts only if
            // its book's hash belongs to this partition.
            if (owner != key) {
                // Unowned highlights belong to the partition that owns their book.
                if (owner != null) continue
                if (bookOwners[hash]?.partitionKey != key) continue
            }
            val ack = acks["highlight" to uid]
            // This check applies only to deleted, unqueued highlights with a server-versioned ack
            // whose local snapshot does not give a full snapshot.
            if (highlight.deletedAt != null && uid !in queuedHighlights && ack != null && ack.serverVersion > 0L &&
                ReaderWire.fullSnapshot(ack.localSnapshot) == null
            ) {
                // A deletion the server already acknowledged needs no further upload.
                val deleteAcked = ack.payload?.let { payload ->
                    runCatching { JSONObject(payload) }.getOrNull()?.let { json ->
                        json.optString("operation") == "delete" &&
                            json.optString("highlight_uid") == uid &&
                            json.optString("file_sha256") == hash &&
                            !json.optBoolean("delete_retained", false)
                    }
                } == true
                if (deleteAcked) continue
            }
            // The local snapshot is preferred over the payload; with neither, the highlight counts
            // as pending.
            val acked = ack?.localSnapshot ?: ack?.payload
            if (acked == null ||
                !ReaderHighlightState.same(ReaderHighlightState.snapshot(highlight, hash), JSONObject(acked))
            ) {
                reasons += PendingReason.HIGHLIGHT
            }
        }
        // Segments count only for books that are still live and have a content hash.
        val liveHashes = books.values.filter { it.deletedAt == null }.mapNotNullTo(linkedSetOf()) { it.contentHash }
        for (segment in readerDao.segmentsForPartition(key)) {
            if (segment.deviceUid == target.deviceUid && segment.fileSha256 in liveHashes &&
                ReaderInitialBackfill.eligibleSegment(segment)
            ) {
                // A segment from this device is pending when its revision is above the acked one;
                // a missing ack counts as revision 0.
                if (segment.revision > (acks["reading" to segment.uid]?.revision ?: 0L)) {
                    reasons += PendingReason.READING
                }
            }
        }
        for (progress in db.progressDao().all()) {
            val book = books[progress.bookId]?.takeIf { it.deletedAt == null } ?: continue
            val hash = book.contentHash ?: continue
            // Only progress written locally for this partition and device with a positive local
            // revision can need uploading.
            if (progress.sourceKey != "local:$key:${target.deviceUid}" || progress.localRevision <= 0L) continue
            // The ack key joins the book hash and the device uid, matching the key used for
            // progress acks.
            val acked = acks["progress" to "$hash:${target.deviceUid}"]?.localSnapshot
            if (acked != null &&
                ReaderProgressSync.matchesObservation(progress, JSONObject(acked), key, target.deviceUid)
            ) {
                continue
            }
            reasons += PendingReason.PROGRESS
        }
        return reasons
    }

    /**
     * Reports whether any enabled DAV kind holds a local value that differs from the last applied
     * value for this key.
     */
    private suspend fun hasUnpublishedDavChanges(
        context: Context,
        db: ShuheDatabase,
        store: SyncStore,
        key: String,
    ): Boolean {
        val davDao = db.davSyncDao()
        // With no state row there is no device id yet, so everything is treated as unpublished.
        val dbDeviceId = davDao.state(key)?.deviceId ?: return true
        val applied = davDao.applied(key).associateBy { it.kind to it.entityKey }
        val options = store.options
        // Books are always checked; other kinds are checked only when their option is on.
        val kinds = buildList {
            add("book")
            if (options.highlights) add("highlight")
            if (options.progress) add("progress2")
            if (options.log) add("session")
            if (options.typography) add("typography")
        }
        val sync = SyncEngine(context)
        // Session ownership and the local session list are needed only when session logging is
        // enabled.
        val ownedSessions = if (!options.log) {
            emptyMap()
        } else {
            davDao.events(key).filter { it.kind == "session" }.map { DavEvent.parse(it.bytes, it.path) }.groupBy { it.key }
        }
        val localSessions = if (!options.log) {
            emptySet()
        } else {
            db.readingSessionDao().all().filter { !it.remote }.mapTo(linkedSetOf()) { it.uid }
        }
        return kinds.any { kind ->
            sync.syncSnapshot(kind, dbDeviceId).any { (entityKey, value) ->
                if (kind == "session") {
                    val owners = ownedSessions[entityKey].orEmpty()
                    // A session this device may not publish counts as having nothing to publish.
                    if (!DavSessionOwnership.canPublish(owners, entityKey in localSessions, dbDeviceId)) {
                        return@any false
                    }
                }
                val previous = applied[kind to entityKey]
                // An entity that was never applied, or whose semantic value differs from the
                // applied one, makes the whole check true.
                previous == null || DavCausality.semantic(kind, value) != DavCausality.semantic(kind, JSONObject(previous.valueJson))
            }
        }
    }
}
