package com.zentano.shuhe.sync

import android.content.Context
import android.content.SharedPreferences

import androidx.room.withTransaction

import com.zentano.shuhe.data.db.ShuheDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest

import org.json.JSONObject

/**
 * Projects the state of the reader and WebDAV sync channels into user-facing status.
 */
object SyncStatusProjection {
    enum class State { RUNNING, CONFLICT, FAILED, PENDING, PAUSED, UNCONFIGURED, IDLE, SYNCED }
    enum class Action { NONE, REVIEW, CONFIGURE, WAIT, RETRY, INSPECT, NEW_MOVEMENT, ENABLE, SYNC }
    enum class PendingReason(val message: String) {
        BOOK("书籍待登记"),
        HIGHLIGHT("划线变更待同步"),
        READING("阅读记录待上传"),
        PROGRESS("本机阅读位置待上传"),
        RECONCILE("划线尚未拉取完"),
        PROGRESS_REFRESH("阅读位置尚未刷新"),
    }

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
        val pendingReasons: Set<PendingReason> = emptySet(),
    ) {
        val message: String get() = when (state) {
            State.RUNNING -> "同步中"
            State.CONFLICT -> "$issueCount 项需要处理"
            State.FAILED -> when (action) {
                Action.CONFIGURE -> "同步需要检查配置"
                Action.INSPECT -> "同步内容需要检查"
                Action.NEW_MOVEMENT -> "阅读位置需要新的本机移动"
                Action.WAIT -> "等待自动重试"
                else -> "同步失败，可重试"
            }
            State.PENDING -> when {
                pendingCount > 0 -> "$pendingCount 项待传"
                pendingReasons.isNotEmpty() -> pendingReasons.joinToString("；") { it.message }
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

    internal val readerActivity = MutableStateFlow<ReaderTarget?>(null)
    internal val davActivity = MutableStateFlow<String?>(null)
    internal val readerStage = MutableStateFlow<SyncStage?>(null)
    internal val davStage = MutableStateFlow<SyncStage?>(null)

    fun observe(context: Context): Flow<Snapshot> {
        return combine(
            changes(context),
            readerActivity,
            davActivity,
        ) { _, reader, dav ->
            reader to dav
        }.mapLatest {
            // mapLatest drops an unfinished snapshot when inputs change again; the combined values
            // are only triggers, since snapshot rereads the activity flows.
            snapshot(context)
        }.transformLatest { current ->
            emit(current)
            // A retry time in the future changes the projected state once it passes.
            val now = System.currentTimeMillis()
            // Only the earliest retry time still in the future matters; past ones have already
            // shaped the current state.
            val retryAt = listOf(current.reader.retryAt, current.dav.retryAt).filter { it > now }.minOrNull()
            if (retryAt != null) {
                // transformLatest cancels this wait when a newer snapshot arrives, so an outdated
                // timer never emits.
                delay(retryAt - now)
                // distinctUntilChanged drops this emission if the state did not actually change.
                emit(snapshot(context))
            }
        }.distinctUntilChanged().flowOn(Dispatchers.IO)
    }

    /**
     * Reads all status inputs inside one database transaction.
     */
    suspend fun snapshot(context: Context): Snapshot = ShuheDatabase.get(context).withTransaction {
        val db = ShuheDatabase.get(context)
        val store = SyncStore(context)
        val key = store.syncKey()
        val readerEnabled = store.readerEnabled()
        val readerConfigured = store.readerConfigured()
        val target = store.readerTarget()
        val readerReasons = if (readerEnabled && readerConfigured && target != null) {
            // An empty queued set makes every deleted highlight eligible for the
            // acknowledged-deletion check.
            unqueuedReaderChanges(db, target, key, emptySet())
        } else {
            emptySet()
        }
        // Reader pending count is always 0 and confirmed is false, so the reader never shows
        // SYNCED; its pending state comes only from readerReasons through hasMoreWork.
        val reader = project(
            readerEnabled,
            readerConfigured,
            readerActivity.value != null,
            0,
            SyncFailureStore.issueCount(context, "reader"),
            false,
            !readerConfigured,
            false,
            SyncFailureStore.hasUnresolvedIssue(context, "reader"),
            0L,
            false,
            readerReasons.isNotEmpty(),
        ).copy(pendingReasons = readerReasons)
        val davEnabled = store.syncEnabled()
        val davConfigured = store.configured()
        val davUnsyncedChanges = hasUnpublishedDavChanges(context, db, store, key)
        // Pending is 1 for any number of unpublished changes, so the message reads "1 项待传";
        // confirmed is true, so a clean channel shows SYNCED.
        val dav = project(davEnabled, davConfigured, davActivity.value != null, if (davUnsyncedChanges) 1 else 0, SyncFailureStore.issueCount(context, "dav"), false, !davConfigured, false, SyncFailureStore.hasUnresolvedIssue(context, "dav"), 0L, true)
        Snapshot(reader, dav)
    }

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
        // Read once so the state, the issue count and the action all judge retryAt against the
        // same instant.
        val now = System.currentTimeMillis()
        // Order decides precedence: a missing configuration hides a pause, a pause hides a running
        // sync, and so on down to SYNCED.
        val state = when {
            !configured -> State.UNCONFIGURED
            !enabled -> State.PAUSED
            busy -> State.RUNNING
            conflict -> State.CONFLICT
            // A future retryAt alone makes the channel FAILED, even when failed is false and no
            // issue is recorded.
            needsConfig || needsMovement || inspect || failed || retryAt > now -> State.FAILED
            pending > 0 || hasMoreWork -> State.PENDING
            !confirmed -> State.IDLE
            else -> State.SYNCED
        }
        // For example, issues = 0 with failed = true gives 1; issues = 2 gives 2; a disabled or
        // unconfigured channel always reports 0.
        return Channel(
            state = state,
            pendingCount = pending,
            // A failure without a recorded issue still counts as one issue.
            issueCount = if (!enabled || !configured) 0 else issues + if (issues != 0 || (!needsConfig && !failed && retryAt <= now)) 0 else 1,
            action = when (state) {
                State.RUNNING -> Action.NONE
                State.CONFLICT -> Action.REVIEW
                // Within FAILED, configuration wins over inspect, then movement, then a pending
                // retry time; only a plain failure gets RETRY.
                State.FAILED -> if (needsConfig) Action.CONFIGURE
                    else if (inspect) Action.INSPECT else if (needsMovement) Action.NEW_MOVEMENT else if (retryAt > now) Action.WAIT else Action.RETRY
                State.PAUSED -> Action.ENABLE
                State.UNCONFIGURED -> Action.CONFIGURE
                else -> Action.SYNC
            },
            retryAt = retryAt,
            confirmed = confirmed,
            configured = configured,
            enabled = enabled,
            hasMoreWork = hasMoreWork,
        )
    }

    /** Emits a conflated signal whenever a setting the status depends on changes. */
    private fun changes(context: Context): Flow<Unit> = callbackFlow {
        fun ping() { trySend(Unit) }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> ping() }
        // The awaitClose block keeps a reference to the listener, which SharedPreferences holds
        // only weakly.
        context.applicationContext.getSharedPreferences(ReaderSync.PREF, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
        val change = listOf(SyncStore.KEY_SYNC_ENABLED, SyncStore.KEY_EXCLUDED_ITEMS, SyncStore.KEY_LAST_SYNC, SyncStore.KEY_LAST_ERROR, SyncStore.KEY_WEBDAV_URL, SyncStore.KEY_WEBDAV_USERNAME).map { key -> SyncStore.dataChanged(context, key).onEach { ping() }.launchIn(this) }
        // Initial signal so combine produces a first snapshot without waiting for a change.
        trySend(Unit)
        awaitClose { change.forEach { it.cancel() }; context.applicationContext.getSharedPreferences(ReaderSync.PREF, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener) }
    }.conflate()

    private suspend fun unqueuedReaderChanges(
        db: ShuheDatabase,
        target: ReaderTarget,
        key: String,
        queuedHighlights: Set<String>,
    ): Set<PendingReason> {
        // Each reason appears at most once, in the order found, which is the order the PENDING
        // message joins them.
        val reasons = linkedSetOf<PendingReason>()
        val readerDao = db.readerSyncDao()
        val books = db.bookDao().allIncludingDeleted().associateBy { it.id }
        // If several acks share a kind and uid, the last one returned wins.
        val acks = readerDao.statusAcks(key).associateBy { it.kind to it.entityUid }
        val bookOwners = readerDao.statusBookOwners().associateBy { it.fileSha256 }
        val highlightOwners = readerDao.statusHighlightOwners().associateBy { it.highlightUid }
        for (book in books.values) {
            val hash = book.contentHash ?: continue
            // A book is pending only if this partition owns its hash, it is not deleted and it has
            // no ack yet.
            if (bookOwners[hash]?.partitionKey == key && book.deletedAt == null && acks["book" to hash] == null) {
                reasons += PendingReason.BOOK
            }
        }
        for (highlight in db.highlightDao().allIncludingDeleted()) {
            val book = books[highlight.bookId]?.takeIf { it.deletedAt == null } ?: continue
            val hash = book.contentHash ?: continue
            // Converted so the uid matches the keys used by owners and acks.
            val uid = ReaderWire.toUuid(highlight.uid)
            val owner = highlightOwners[uid]?.partitionKey
            if (owner != key) {
                // Unowned highlights belong to the partition that owns their book.
                if (owner != null) continue
                if (bookOwners[hash]?.partitionKey != key) continue
            }
            val ack = acks["highlight" to uid]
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
            // The local snapshot is preferred over the sent payload as the acknowledged state.
            val acked = ack?.localSnapshot ?: ack?.payload
            if (acked == null ||
                !ReaderHighlightState.same(ReaderHighlightState.snapshot(highlight, hash), JSONObject(acked))
            ) {
                reasons += PendingReason.HIGHLIGHT
            }
        }
        val liveHashes = books.values.filter { it.deletedAt == null }.mapNotNullTo(linkedSetOf()) { it.contentHash }
        for (segment in readerDao.segmentsForPartition(key)) {
            if (segment.deviceUid == target.deviceUid && segment.fileSha256 in liveHashes &&
                ReaderInitialBackfill.eligibleSegment(segment)
            ) {
                // With no ack the revision counts as 0, so any positive revision is pending.
                if (segment.revision > (acks["reading" to segment.uid]?.revision ?: 0L)) {
                    reasons += PendingReason.READING
                }
            }
        }
        for (progress in db.progressDao().all()) {
            val book = books[progress.bookId]?.takeIf { it.deletedAt == null } ?: continue
            val hash = book.contentHash ?: continue
            // Only positions recorded by this device in this partition with a positive revision
            // are candidates.
            if (progress.sourceKey != "local:$key:${target.deviceUid}" || progress.localRevision <= 0L) continue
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

    private suspend fun hasUnpublishedDavChanges(
        context: Context,
        db: ShuheDatabase,
        store: SyncStore,
        key: String,
    ): Boolean {
        val davDao = db.davSyncDao()
        // Without stored device state nothing can be compared, so everything counts as
        // unpublished.
        val dbDeviceId = davDao.state(key)?.deviceId ?: return true
        val applied = davDao.applied(key).associateBy { it.kind to it.entityKey }
        val options = store.options
        // Books are always checked; other kinds only when their option is on.
        val kinds = buildList {
            add("book")
            if (options.highlights) add("highlight")
            if (options.progress) add("progress2")
            if (options.log) add("session")
            if (options.typography) add("typography")
        }
        val sync = SyncEngine(context)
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
        // any stops at the first changed entity; the result says whether something is unpublished,
        // not how much.
        return kinds.any { kind ->
            sync.syncSnapshot(kind, dbDeviceId).any { (entityKey, value) ->
                if (kind == "session") {
                    val owners = ownedSessions[entityKey].orEmpty()
                    // Sessions this device may not publish never count as unpublished.
                    if (!DavSessionOwnership.canPublish(owners, entityKey in localSessions, dbDeviceId)) {
                        return@any false
                    }
                }
                val previous = applied[kind to entityKey]
                // An entity never applied counts as changed; otherwise only a difference in the
                // semantic form counts.
                previous == null || DavCausality.semantic(kind, value) != DavCausality.semantic(kind, JSONObject(previous.valueJson))
            }
        }
    }
}
