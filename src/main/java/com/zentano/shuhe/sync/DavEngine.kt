/*
 * Synchronises a reader's books, highlights, reading progress, reading sessions and typography
 * with a WebDAV folder, treating every change as an immutable JSON event file that names its
 * parent events. A sync run first binds the storage target and device state, then lists the cloud
 * shard folders and stores unseen event files in the local database. It validates the event graph,
 * turns local edits into new pending events, merges each kind+key group and applies resolved
 * values to local data while recording conflicts. Finally it uploads pending events and any book
 * files they need. The per-run caches and counters are shared by all steps and are reset by sync,
 * reviews and resolveLocked; reviews and resolve form a separate path that lists conflicts and
 * writes the user's choice as a new event.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.DavAppliedEntity
import com.zentano.shuhe.data.db.DavConflictEntity
import com.zentano.shuhe.data.db.DavEventEntity
import com.zentano.shuhe.data.db.DavStateEntity
import com.zentano.shuhe.data.db.ReaderIdentityEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncPullReceiptEntity
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.format.BookImporter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mutable caches and counters live in the instance, so the entry points sync, reviews and
 * resolveLocked each clear them before use rather than trusting values left by an earlier call.
 */
class DavEngine internal constructor(
    private val context: Context,
    private val db: ShuheDatabase,
    private val store: SyncStore,
    private val local: SyncEngine,
) {
    private val dao = db.davSyncDao()
    /**
     * Reassigned by bindTarget once an account uid is known, so every dao call made after
     * bindTarget reads and writes the account-specific target rather than the key captured here.
     */
    private var target = store.targetKey()
    /**
     * Captured once at construction; ensureCurrent compares it with the live fingerprint, so any
     * settings change while a run is in progress aborts the run instead of mixing two
     * configurations.
     */
    private val configuration = store.fullFingerprint()
    /**
     * Null means not loaded yet; historyRows fills it lazily and insertEvent and the session
     * repair keep it in step with the database so later reads stay consistent without another
     * query.
     */
    private var history: MutableMap<String, DavEventEntity>? = null
    /**
     * The order is significant: applyResolved sorts its work by the index in this list, so books
     * are applied before highlights, progress, sessions and typography; it is also the default
     * selection of validateGraph.
     */
    private val kinds = listOf("book", "highlight", "progress", "progress2", "session", "typography")
    /**
     * Collects every event path seen in a shard listing during this run; the session repair skips
     * candidates found here because the server already holds them.
     */
    private val remotePaths = mutableSetOf<String>()
    private val warnings = mutableListOf<String>()
    private val parsed = mutableMapOf<String, DavEvent>()
    /**
     * Keeps the exact bytes each cached event was parsed from, so event() can reject a row whose
     * stored bytes no longer match the cached parse.
     */
    private val parsedBytes = mutableMapOf<String, ByteArray>()
    /**
     * Keyed by the set of selected kinds; any insert or removal of an event clears the whole map
     * because every cached grouping may then be stale.
     */
    private val validated = mutableMapOf<Set<String>, Map<Pair<String, String>, List<DavEvent>>>()
    /**
     * Wire counters for this run; only listingBytes goes into the report, the request and byte
     * totals there come from client.metrics().
     */
    private var requests = 0
    private var sent = 0L
    private var received = 0L
    private var listingBytes = 0L
    /**
     * Diagnostic counters exposed read-only; sync resets them all at its start, while reviews and
     * resolveLocked do not.
     */
    internal var listedEntryCount = 0L
        private set
    internal var historyReadCount = 0
        private set
    internal var parsedEventCount = 0
        private set
    internal var fetchedRecordCount = 0L
        private set
    internal var uploadedRecordCount = 0L
        private set
    internal var appliedRecordCount = 0L
        private set
    internal var downloadedBookCount = 0L
        private set
    internal var cacheHitCount = 0L
        private set

    private fun ensureCurrent() {
        // require throws IllegalArgumentException, which ends whatever step called it; callers
        // invoke this before and after network calls and inside transactions so no write happens
        // under a changed configuration.
        require(configuration == store.fullFingerprint()) { "同步配置已变化，请重试" }
    }

    private suspend fun historyRows(): List<DavEventEntity> {
        // Returns a fresh list copy, so callers can iterate it while insertEvent later adds to the
        // backing map.
        history?.let { return it.values.toList() }
        historyReadCount += 1
        // A LinkedHashMap keyed by event id keeps the dao's row order and lets insertEvent replace
        // or add single rows by id.
        val value = dao.events(target).associateByTo(LinkedHashMap()) { it.eventId }
        history = value
        return value.values.toList()
    }

    // Parsed events are cached by id; a cached event whose stored bytes changed is rejected.
    private fun event(row: DavEventEntity): DavEvent {
        parsed[row.eventId]?.let { event ->
            val bytes = parsedBytes[row.eventId]
            require(bytes != null && bytes.contentEquals(row.bytes)) { "同步事件不可变字节已变化" }
            return event
        }
        // Cache miss: the event is parsed once and its bytes are remembered for the immutability
        // check above.
        parsedEventCount += 1
        val event = DavEvent.parse(row.bytes, row.path)
        parsed[row.eventId] = event
        parsedBytes[row.eventId] = row.bytes
        return event
    }

    private suspend fun insertEvent(value: DavEventEntity) {
        dao.insertEvent(value)
        // The graph changed, so every cached validation is dropped; history is only updated when
        // already loaded, otherwise the next historyRows call reads the new row from the database.
        validated.clear()
        history?.put(value.eventId, value)
    }

    internal suspend fun sync(
        client: WebDavClient,
        root: String,
        mode: SyncMode,
        options: SyncOptions,
        onStage: (SyncStage) -> Unit,
    ): SyncReport {
        // Caches are cleared so nothing parsed or validated under a previous target or run leaks
        // into this one.
        history = null
        parsed.clear(); parsedBytes.clear(); validated.clear()
        historyReadCount = 0; parsedEventCount = 0; listedEntryCount = 0; fetchedRecordCount = 0; uploadedRecordCount = 0
        appliedRecordCount = 0; downloadedBookCount = 0; cacheHitCount = 0; requests = 0; sent = 0; received = 0; listingBytes = 0; warnings.clear(); remotePaths.clear()
        // Example: FULL with progress on, highlights, log and typography off gives {book,
        // progress, progress2}; any other mode can only select the two progress kinds, and only
        // when progress syncing is enabled.
        val selected =
            when (mode) {
                SyncMode.FULL -> kinds.filter {
                    when (it) {
                        "progress",
                        "progress2",
                        -> options.progress
                        "highlight" -> options.highlights
                        "book" -> true
                        "session" -> options.log
                        else -> options.typography
                    }
                }.toSet()
                else -> if (options.progress) setOf("progress", "progress2") else emptySet()
            }
        // Returns success before touching the network or database when every selected kind is
        // switched off.
        if (selected.isEmpty()) return SyncReport(true, mode, message = "所选同步内容已关闭")
        onStage(SyncStage(SyncStage.Phase.CHECKING_CONNECTION))
        // With requireVerified true this throws when the required reader configuration is absent,
        // and may switch target to an account-specific key.
        bindTarget(true)
        // Must run before reading the state row because it creates that row, with a device id,
        // when the target has none.
        initializeTarget(root)
        val localDevice = requireNotNull(dao.state(target)?.deviceId) { "同步设备标识缺失" }
        coroutineContext.ensureActive()
        ensureCurrent()
        val incrementalShards = listOf("progress", "progress2")
        // A FULL run lists the four data folders; other modes list only the two progress folders,
        // so events of other kinds are not fetched in them.
        fetchSegments(client, root, if (mode == SyncMode.FULL) listOf("metadata", "progress", "progress2", "logs") else incrementalShards, onStage)
        coroutineContext.ensureActive()
        ensureCurrent()
        // The repair runs before the first validation so a discarded session event does not enter
        // the cached graph.
        if ("session" in selected) repairSessionNormalization(client, localDevice)
        // Throws when an event's parent is not stored yet, so nothing is merged or applied until
        // all predecessor events have arrived.
        validateGraph(selected)
        onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL))
        if ("book" in selected) local.ensureHashes(warnings)
        // New local events created here clear the validation cache, so the second validateGraph
        // call rebuilds the graph including them.
        detectLocalChanges(root, selected, localDevice)
        validateGraph(selected)
        // A PULL_PROGRESS run passes mayPublish false, so applyResolved never creates merge events
        // that would need uploading.
        val changed = applyResolved(client, root, selected, mode != SyncMode.PULL_PROGRESS, localDevice, onStage)
        appliedRecordCount = changed.toLong()
        // Runs in its own transaction so the receipt reflects the applied progress2 rows as they
        // stand after applyResolved.
        if ("progress2" in selected && mode in setOf(SyncMode.PULL_PROGRESS, SyncMode.FULL)) db.withTransaction { recomputeProgressLocked() }
        val deferredImports =
            if (mode == SyncMode.PULL_PROGRESS) {
                emptySet()
            } else {
                uploadPending(client, root, selected, onStage)
            }
        // Progress kinds never stay in conflict: they are cleared here regardless of what
        // applyResolved recorded.
        dao.clearProgressConflicts(target)
        // Only conflicts of selected, non-progress kinds are reported to the user.
        val conflicts = dao.conflicts(target).count {
            it.kind in selected && it.kind != "progress" && it.kind != "progress2"
        }
        val conflictHeads =
            dao.conflicts(target).flatMap {
                parseHeads(it.headIdsJson)
            }.toSet()
        // Events that are heads of an open conflict or waiting for book file sync are not counted
        // as pending, so they do not mark the run as retryable.
        val pending =
            dao.pending(target).count {
                it.kind in selected && it.eventId !in conflictHeads && it.eventId !in deferredImports
            }
        val message =
            buildString {
                append("已同步")
                if (changed > 0) append("，更新 $changed 项")
                if (conflicts > 0) append("；$conflicts 项待处理冲突")
                if (pending > 0) append("；$pending 项待上传")
                if (deferredImports.isNotEmpty()) {
                    append("；${deferredImports.size} 项等待开启书籍文件同步")
                }
            }
        val metrics = client.metrics()
        // A pull-only sync counts as successful even with pending uploads; otherwise pending
        // uploads are retried rather than blocking background sync.
        return SyncReport(
            pending == 0 || mode == SyncMode.PULL_PROGRESS,
            mode,
            retryable = pending > 0,
            progress = if ("progress" in selected) changed else 0,
            warnings =
                warnings +
                    if (conflicts > 0) listOf("有 $conflicts 项 WebDAV 版本冲突，请在同步设置中处理") else emptyList(),
            message = message,
            conflicts = conflicts,
            pending = pending,
            wireRequests = metrics.requests,
            wireSentBytes = metrics.sentBytes,
            wireReceivedBytes = metrics.receivedBytes,
            listingBytes = listingBytes,
        )
    }

    // Writes the "dav" pull receipt that ReadingResumeCached reads: every applied progress2 value of this target.
    // Runs inside the caller's transaction.
    private suspend fun recomputeProgressLocked() {
        // A null scope means no receipt is written for this configuration.
        val scope = ResumePullScope.dav(context, db, configuration) ?: return
        val values = dao.appliedWithPrefix(target, "progress2", "%").map { JSONObject(it.valueJson) }
        db.syncPullReceiptDao().put(
            SyncPullReceiptEntity("dav", scope, "*", System.currentTimeMillis(), JSONArray(values).toString()),
        )
    }

    suspend fun listConflicts(): List<ReviewItem> = reviews()

    /**
     * Returns true immediately for sources other than "note". For "note" it needs a configured
     * reader and an account uid, taken from the cached identity or, only when verification is
     * required, fetched over the network; without verification a missing uid yields false and
     * target stays unchanged.
     */
    private suspend fun bindTarget(requireVerified: Boolean): Boolean {
        ensureCurrent()
        if (store.source != "note") return true
        val reader = ReaderTargets.configured(context)
        if (reader == null) {
            if (requireVerified) throw WebDavException(401, "光语未配置")
            return false
        }
        val cached = db.readerSyncDao().identity(reader.endpoint, reader.fingerprint)?.accountUid
        // When nothing is cached and verification is not required, the else branch returns false
        // from bindTarget instead of producing a uid.
        val accountUid = cached ?: if (requireVerified)
            try {
                ReaderCooldownGateway(context, reader, ReaderClient(reader)).identity()
            } catch (e: ReaderApiException) {
                // The reader error is rethrown as a WebDavException with the same status, so
                // callers handle one exception type.
                throw WebDavException(e.status, e.message.orEmpty(), e)
            }
        else return false
        // Both checks run after the possibly slow identity call, so an identity obtained under an
        // old configuration is never stored.
        ensureCurrent()
        require(ReaderTargets.configured(context) == reader) { "同步配置已变化，请重试" }
        // The identity is stored with the current time, so later calls can reuse the uid through
        // the cached lookup above.
        db.readerSyncDao().putIdentity(
            ReaderIdentityEntity(reader.endpoint, reader.fingerprint, accountUid, System.currentTimeMillis())
        )
        target = store.targetKey(accountUid)
        return true
    }

    /**
     * The shared companion mutex serialises this across all instances, and the transaction makes
     * the device-id reset, state creation and path relocation commit together.
     */
    internal suspend fun initializeTarget(root: String) = identityMutex.withLock {
        // Kept in noBackupFilesDir, which Android excludes from backups, so a database restored
        // onto another install lacks the marker and its copied device ids are replaced below.
        val marker = File(context.noBackupFilesDir, DEVICE_ID_MARKER)
        db.withTransaction {
            // Without the marker file every stored state gets a fresh device id.
            if (!marker.isFile) dao.allStates().forEach { state ->
                dao.putState(state.copy(deviceId = UUID.randomUUID().toString().replace("-", "")))
            }
            // A new target starts at sequence 1 with a random 32-character hex device id (a UUID
            // without dashes).
            if (dao.state(target) == null) dao.putState(DavStateEntity(target, UUID.randomUUID().toString().replace("-", ""), 1L, false, null, null))
            // Events still indexed under the old "v2" folder are moved up to the root.
            dao.eventIndex(target).forEach { row ->
                if (row.path.startsWith("$root/v2/")) dao.relocateEvent(target, row.eventId, "$root/${row.path.removePrefix("$root/v2/")}")
            }
        }
        // The marker is created only after the transaction commits; if the transaction throws, the
        // marker stays absent and the device ids are regenerated on the next attempt. check throws
        // IllegalStateException when the file cannot be created.
        check(marker.isFile || marker.createNewFile())
    }

    /**
     * Builds the database row for an event under this target, with the path derived from root and
     * the given uploaded flag.
     */
    private fun DavEvent.row(root: String, uploaded: Boolean) = DavEventEntity(
        target, id, kind, key, path(root),
        bytes(), uploaded,
    )

    /**
     * Lists the cloud shards, reads event records that are not indexed yet and stores them
     * in the local database.
     */
    private suspend fun fetchSegments(
        client: WebDavClient,
        root: String,
        shards: List<String>,
        onStage: (SyncStage) -> Unit = {},
    ) {
        // When DavDirectoryIndex.listing returns entries, every shard is served from that
        // snapshot; when it returns null, each shard is listed with client.list below.
        val pullScope = ResumePullScope.index(configuration, target, shards)
        val snapshotEntries = DavDirectoryIndex.listing(
            db,
            client,
            root,
            shards,
            pullScope,
            { listedEntryCount += it },
            ::ensureCurrent,
        )
        val indexedEvents = dao.eventIndex(target)
        // Paths and ids already indexed locally; a listed path found here is not downloaded again.
        val knownPaths = indexedEvents.mapTo(mutableSetOf()) { it.path }
        val pathsByEventId = indexedEvents.associate { it.eventId to it.path }.toMutableMap()
        shards.forEachIndexed { shardIndex, shard ->
            onStage(SyncStage(SyncStage.Phase.READING_CLOUD_LIST, shardIndex, shards.size))
            val shardPath = "$root/$shard"
            ensureCurrent()
            // The requests counter also increases when the listing comes from the snapshot. A 404
            // on a shard folder counts as an empty shard: the stage reports zero records and the
            // loop moves to the next shard.
            val listing = try {
                requests++
                (snapshotEntries?.filter { it.path.startsWith("$shardPath/") }?.let { DavListing(it) } ?: client.list(shardPath)).also { ensureCurrent() }
            } catch (error: WebDavException) { if (error.status == 404) { onStage(SyncStage(SyncStage.Phase.READING_RECORDS, 0, 0)); return@forEachIndexed }; throw error }
            received += listing.responseBytes
            listingBytes += listing.responseBytes
            // Snapshot entries were already counted through the callback passed to listing, so
            // only direct listings add here.
            if (snapshotEntries == null) {
                listedEntryCount += listing.entries.size
            }
            val entries = listing.entries.filter { !it.isDirectory && it.path.endsWith(".json") }
            // Example: 30 JSON files listed, 25 already known, gives a total of 5 records to read.
            val total = entries.map { it.path }.filterNot(knownPaths::contains).distinct().size
            onStage(SyncStage(SyncStage.Phase.READING_RECORDS, 0, total))
            var completed = 0
            entries.forEach { entry ->
                remotePaths += entry.path
                if (entry.path in knownPaths) {
                    // With a snapshot, a known entry's reported content hash must equal the file
                    // name's text after the last '-' without ".json"; any mismatch rejects the
                    // whole run.
                    if (snapshotEntries != null &&
                        entry.contentSha256 != entry.path.substringAfterLast('-').removeSuffix(".json")
                    ) {
                        throw IllegalArgumentException("已验证事件的索引摘要已变化")
                    }
                    cacheHitCount++
                    return@forEach
                }
                ensureCurrent()
                requests++
                val body = client.open(entry.path).use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        if (output.size() + count > 512 * 1024) {
                            throw IllegalArgumentException("同步数据块过大：${entry.path}")
                        }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                ensureCurrent()
                received += body.size
                // Snapshot entries carry size and SHA-256; a downloaded body that differs in
                // either rejects the run.
                if (snapshotEntries != null &&
                    (body.size.toLong() != entry.size || DavEvent.sha256(body) != entry.contentSha256)
                ) {
                    throw IllegalArgumentException("目录索引摘要或大小与事件不符")
                }
                val event = DavEvent.parse(body, entry.path)
                // Progress kinds live in their own folders, sessions in logs and every other kind
                // in metadata; an event stored in any other folder rejects the run.
                val expectedScope = when (event.kind) {
                    "progress" -> "progress"
                    "progress2" -> "progress2"
                    "session" -> "logs"
                    else -> "metadata"
                }
                val actualDirectory = entry.path.substringBeforeLast('/')
                val expectedDirectory = "$root/$expectedScope"
                if (actualDirectory != expectedDirectory) {
                    throw IllegalArgumentException("同步数据目录与类型不符：${entry.path}（类型：${event.kind}；期望目录：$expectedDirectory；实际目录：$actualDirectory）")
                }
                ensureCurrent()
                // An id already indexed under another path must have identical stored bytes;
                // otherwise a new row is inserted marked uploaded, since it came from the server.
                pathsByEventId[event.id]?.let { existing ->
                    val current = dao.eventAt(target, existing)?.bytes
                    require(current != null && current.contentEquals(body)) {
                        "\u540c\u6b65\u4e8b\u4ef6 ID \u78b0\u649e\uff1a${event.id}"
                    }
                } ?: insertEvent(
                    DavEventEntity(
                        target,
                        event.id,
                        event.kind,
                        event.key,
                        entry.path,
                        body,
                        true,
                    ),
                )
                ensureCurrent()
                // Seeds the parse caches with these bytes so event() later returns this parse
                // instead of reparsing the row.
                if (parsed.putIfAbsent(event.id, event) == null) {
                    parsedEventCount++
                }
                parsedBytes[event.id] = body
                pathsByEventId[event.id] = entry.path
                knownPaths += entry.path
                completed++
                fetchedRecordCount++
                if (completed % 20 == 0 || completed == total) {
                    onStage(SyncStage(SyncStage.Phase.READING_RECORDS, completed, total))
                }
            }
        }
    }

    private suspend fun repairSessionNormalization(client: WebDavClient, localDevice: String) {
        // Candidates are computed once from the cached history; each one is rechecked inside the
        // transaction before anything is deleted.
        for (repair in repairSessionNormalizationCandidates(localDevice)) {
            val path = repair.row.path
            // 已在远端列表中的路径无需检查。
            if (path in remotePaths) continue
            currentCoroutineContext().ensureActive(); ensureCurrent(); requests += 1
            // 统计请求数与下载字节数。
            val data = client.getBytes(path); received += data?.size ?: 0
            // 远端缺失该文件时，在数据库事务中执行修复。
            if (data == null) {
                ensureCurrent()
                db.withTransaction { repairSessionNormalization(repair, localDevice) }
            }
        }
    }

    /** 校验所选种类的事件图，并按 kind+key 分组缓存结果。 */
    private suspend fun validateGraph(
        selected: Set<String> = kinds.toSet()
    ): Map<Pair<String, String>, List<DavEvent>> {
        // A cache hit returns the previous grouping without reparsing or remerging.
        validated[selected]?.let { return it }
        val events = historyRows().filter { it.kind in selected }.map { event(it) }
        // Duplicate ids can only come from two stored rows parsing to the same event id, which
        // rejects the whole graph.
        require(events.map(DavEvent::id).distinct().size == events.size) { "同步事件 ID 碰撞" }
        val all = events.associateBy(DavEvent::id)
        // Parents are looked up only among events of the selected kinds, so a parent of an
        // unselected kind also fails this check.
        require(events.all { it.parents.all(all::containsKey) }) { "同步数据尚不完整，等待前驱段" }
        // 以 kind+key 分组；逐组做因果合并校验，分组本身原样缓存并返回。
        val groups = events.groupBy { it.kind to it.key }
        groups.values.forEach { DavCausality.merge(it) }
        validated[selected.toSet()] = groups
        return groups
    }

    /**
     * Runs inside the caller's transaction: rereads the candidates from the database and returns
     * without changes unless the same event still qualifies with identical bytes, path and prior
     * heads.
     */
    private suspend fun repairSessionNormalization(
        repair: Repair,
        localDevice: String
    ) {
        ensureCurrent()
        val current = repairSessionNormalizationCandidates(localDevice, true)
            .firstOrNull { it.row.eventId == repair.row.eventId }
            ?: return
        if (!current.row.bytes.contentEquals(repair.row.bytes) ||
            current.row.path != repair.row.path ||
            current.prior.heads != repair.prior.heads
        ) return

        // The unuploaded head is deleted and purged from every cache, so it is never uploaded or
        // validated again.
        dao.deleteUnuploadedEvent(target, current.row.eventId)
        history?.remove(current.row.eventId)
        parsed.remove(current.row.eventId)
        parsedBytes.remove(current.row.eventId)
        validated.clear()
        // The applied row goes back to the merged parents' heads and value, matching the state
        // before the deleted event.
        dao.putApplied(
            DavAppliedEntity(
                target = target,
                kind = "session",
                entityKey = current.row.entityKey,
                headsJson = JSONArray(current.prior.heads.sorted()).toString(),
                valueJson = current.prior.value.toString()
            )
        )
    }

    // Finds local, unuploaded session heads whose value only differs from their merged
    // parents by normalization, so they can be repaired.
    private suspend fun repairSessionNormalizationCandidates(device: String, refresh: Boolean = false): List<Repair> {
        // With refresh set, history is reloaded from the database, bypassing the cache, and cached
        // validations are dropped because they may predate the reload.
        val rows = if (refresh) {
            historyReadCount += 1
            dao.events(target).also {
                history = it.associateByTo(LinkedHashMap()) { row -> row.eventId }
                validated.clear()
            }
        } else historyRows()
        val events = rows.associate { it.eventId to event(it) }
        // Events referenced as a parent are not heads; only unreferenced, unuploaded session
        // events can be candidates.
        val referenced = events.values.flatMap { it.parents }.toSet()
        val sessionEventsByKey = events.values.filter { it.kind == "session" }.groupBy { it.key }
        val sessions = db.readingSessionDao().all().associateBy { it.uid }
        val localSnapshots = local.syncSnapshot("session", device)
        return rows.filter {
            it.kind == "session" && !it.uploaded && it.eventId !in referenced
        }.mapNotNull { row ->
            val candidate = events.getValue(row.eventId)
            val others = sessionEventsByKey[candidate.key].orEmpty().filterNot { it.id == candidate.id }
            // The candidate must be this device's, have parents, belong to a session row marked
            // remote, and come from a device that may not publish for that key.
            if (candidate.device != device || candidate.parents.isEmpty() ||
                sessions[candidate.key]?.remote != true ||
                DavSessionOwnership.canPublish(others, false, candidate.device)
            ) return@mapNotNull null
            // The other events of the key must merge without an exception; a failing merge
            // disqualifies the candidate.
            runCatching { DavCausality.merge(others) }.getOrNull() ?: return@mapNotNull null
            // Walk the candidate's ancestry; every ancestor must be a session event of the same key.
            val closure = buildMap<String, DavEvent> {
                val queue = ArrayDeque(candidate.parents)
                while (queue.isNotEmpty()) {
                    val id = queue.removeLast()
                    if (id in this) continue
                    val event = events[id] ?: return@mapNotNull null
                    if (event.kind != "session" || event.key != candidate.key) return@mapNotNull null
                    put(id, event)
                    queue.addAll(event.parents)
                }
            }
            // The ancestry must resolve to one value whose heads are exactly the candidate's
            // parents, so the candidate sits directly on that merged state.
            val merged = runCatching { DavCausality.merge(closure.values) }.getOrNull() as? DavMerge.Resolved
                ?: return@mapNotNull null
            if (merged.heads != candidate.parents.toSet()) return@mapNotNull null
            // The applied row must list the candidate as its only head, so it was this device's
            // own last write.
            val applied = dao.appliedOne(target, "session", candidate.key) ?: return@mapNotNull null
            if (parseHeads(applied.headsJson) != listOf(candidate.id)) return@mapNotNull null
            // The candidate qualifies only when its value differs from the merged value yet equals
            // the materialized form, and the applied value and local snapshot equal that form too,
            // so the event changed nothing but normalisation.
            val value = DavSessionOwnership.materialized(merged.value)
            if (sameSnapshot(candidate.value, merged.value) ||
                !sameSnapshot(candidate.value, value) ||
                !sameSnapshot(JSONObject(applied.valueJson), value)
            ) return@mapNotNull null
            val current = localSnapshots[candidate.key] ?: return@mapNotNull null
            if (!sameSnapshot(current, value)) return@mapNotNull null
            Repair(row, merged)
        }
    }

    // Two session snapshots match when they have the same keys, the same updatedAt and the same semantic content.
    private fun sameSnapshot(first: JSONObject, second: JSONObject): Boolean {
        // updatedAt is compared through toString, so a number 5 and a string "5" count as equal.
        val firstKeys = first.keys().asSequence().toSet()
        val secondKeys = second.keys().asSequence().toSet()
        return firstKeys == secondKeys && first.opt("updatedAt")?.toString() == second.opt("updatedAt")?.toString() &&
            DavCausality.semantic("session", first) == DavCausality.semantic("session", second)
    }

    /**
     * Turns local edits into new pending events: for each selected kind except progress, each
     * local snapshot entry is compared with its applied row and a new event is reserved when they
     * differ semantically.
     */
    private suspend fun detectLocalChanges(root: String, selected: Set<String>, localDevice: String) {
        val graph = validateGraph(selected)
        // Session uids created on this device, not marked remote; they feed the publish check
        // below.
        val localSessions = if ("session" in selected) {
            db.readingSessionDao().all().filter { !it.remote }.mapTo(LinkedHashSet()) { it.uid }
        } else {
            emptySet()
        }
        for (kind in selected) {
            // Progress is never published from here; only progress2 carries local progress upward.
            if (kind == "progress") continue
            for ((key, value) in local.syncSnapshot(kind, localDevice)) {
                if (kind == "session" &&
                    !DavSessionOwnership.canPublish(graph[kind to key].orEmpty(), key in localSessions, localDevice)
                ) {
                    continue
                }
                val applied = dao.appliedOne(target, kind, key)
                // The local value is projected against the last applied value before comparison,
                // so the check below uses the projected form.
                val projected = local.preservingLocalProjection(kind, value, applied?.let { JSONObject(it.valueJson) })
                val changed = applied == null ||
                    DavCausality.semantic(kind, projected) != DavCausality.semantic(kind, JSONObject(applied.valueJson))
                // Applied head ids that are not in the current graph are dropped silently.
                val appliedHeads = applied?.headsJson?.let(::parseHeads).orEmpty().mapNotNull { head ->
                    graph[kind to key]?.firstOrNull { it.id == head }
                }
                // A book last published as metadata only must be republished once its file is present locally.
                val restored = kind == "book" && store.options.books &&
                    appliedHeads.any { it.value.optBoolean("metadataOnly") } &&
                    db.bookDao().findByHash(key)?.filePath?.let { File(it).isFile } == true
                if (!changed && !restored) continue

                // Never applied, but the remote events already resolve to the same semantic value:
                // record them as applied instead of publishing a duplicate event.
                if (applied == null) {
                    val merge = DavCausality.merge(graph[kind to key].orEmpty())
                    if (merge is DavMerge.Resolved &&
                        DavCausality.semantic(kind, projected) == DavCausality.semantic(kind, merge.value)
                    ) {
                        dao.putApplied(
                            DavAppliedEntity(
                                target, kind, key,
                                JSONArray(merge.heads.sorted()).toString(),
                                projected.toString()
                            )
                        )
                        continue
                    }
                }

                // With book file sync off, a new book or one previously published as metadata only
                // is published with metadataOnly true, while the applied row keeps the unflagged
                // projection.
                val published = if (kind == "book" && !store.options.books &&
                    (applied == null || appliedHeads.any { it.value.optBoolean("metadataOnly") })
                ) {
                    JSONObject(projected.toString()).put("metadataOnly", true)
                } else {
                    projected
                }
                // The last applied heads become the parents, so the new event descends from the
                // state this device last saw; a first write has no parents.
                reserve(
                    root, kind, key, published,
                    applied?.headsJson?.let(::parseHeads).orEmpty(),
                    true, projected
                )
            }
        }
    }

    private suspend fun reserve(
        root: String,
        kind: String,
        entityId: String,
        value: JSONObject,
        parents: List<String>,
        applyLocal: Boolean,
        appliedValue: JSONObject
    ): DavEvent = db.withTransaction {
        // The state row was created by initializeTarget; its absence throws here.
        val state = requireNotNull(dao.state(target))
        // The id combines device id, sequence number and a random suffix; parents are sorted so
        // one parent set always yields one ordering.
        val event = DavEvent(
            "${state.deviceId}-${state.nextSequence}-${UUID.randomUUID().toString().replace("-", "")}",
            state.deviceId,
            state.nextSequence,
            kind,
            entityId,
            parents.sorted(),
            value,
        )
        // The sequence is bumped in the same transaction as the insert, so a committed reservation
        // never shares its number with another from the same state.
        dao.putState(state.copy(nextSequence = state.nextSequence + 1))
        insertEvent(event.row(root, false))
        // With applyLocal the applied row points at the new event alone, so later runs treat this
        // write as the entity's current local state.
        if (applyLocal) {
            dao.putApplied(
                DavAppliedEntity(
                    target,
                    kind,
                    entityId,
                    JSONArray(listOf(event.id)).toString(),
                    appliedValue.toString()
                )
            )
        }
        event
    }

    internal suspend fun requireCurrentHeads(kind: String, key: String, expected: Set<String>) {
        // Reads the entity's events straight from the database, merges them and compares the
        // heads; no events gives an empty set, and any difference throws status 412.
        val actual = dao.eventsForEntity(target, kind, key)
            .map(::event)
            .let(DavCausality::merge)
            .let { result -> when (result) { is DavMerge.Resolved -> result.heads; is DavMerge.Conflict -> result.heads.map { it.id }.toSet(); null -> emptySet() } }
        if (actual != expected) throw WebDavException(412, "同步版本已变化，请重试")
    }

    private fun parseHeads(json: String): List<String> =
        JSONArray(json).let { array -> List(array.length()) { array.getString(it) } }

    /**
     * Builds review entries from stored conflicts without any network traffic; without a verified
     * target it returns an empty list.
     */
    suspend fun reviews(): List<ReviewItem> {
        history = null
        parsed.clear(); parsedBytes.clear(); validated.clear()
        if (!bindTarget(false)) return emptyList()
        val eventsById = historyRows().associate { it.eventId to event(it) }
        val state = dao.state(target)
        val localDeviceId = state?.deviceId ?: ""
        val reviews = mutableListOf<ReviewItem>()
        dao.conflicts(target).forEach { conflict ->
            val heads = parseHeads(conflict.headIdsJson)
            val events = heads.mapNotNull { eventsById[it] }
            // A conflict whose head events are not all stored locally is left out of the list.
            if (events.size != heads.size) return@forEach
            // 本地值取当前快照，再结合已应用的值做本地投影
            val localSnap = local.syncSnapshot(conflict.kind, localDeviceId)[conflict.entityKey]
            val localValue = localSnap?.let {
                local.preservingLocalProjection(
                    conflict.kind, it,
                    dao.appliedOne(target, conflict.kind, conflict.entityKey)?.let { a ->
                        JSONObject(a.valueJson)
                    },
                )
            }
            // 进度的键以书籍哈希开头，按哈希查书名
            val title = when (conflict.kind) {
                "progress", "progress2" -> {
                    // Example: key "abc123:x" looks up hash "abc123"; with no matching book the
                    // title is the first 12 characters of the hash followed by an ellipsis.
                    val hash = conflict.entityKey.substringBefore(':')
                    db.bookDao().findByHash(hash)?.title ?: (hash.take(12) + "…")
                }
                "highlight" -> events.first().value.optString("text", "划线").take(24)
                "book" -> events.first().value.optString("title", "书籍")
                "session" -> events.first().value.optString("title", "阅读记录")
                else -> "排版设置"
            }
            // Example: two candidates with color "red" and "blue" and equal text give the single
            // differing field color; a field present in only one value also differs, since the
            // other reads as null.
            val all = events.map { it.value } + listOfNotNull(localValue)
            val fields = all.flatMap { fieldsOf(it).keys }.toSet()
            val diffFields = fields.filter { k ->
                all.map { fieldsOf(it)[k] }.distinct().size > 1
            // 时间戳字段不计入差异
            }.filterNot { it in setOf("updatedAt", "createdAt", "addedAt", "lastOpenedAt") }
            reviews += ReviewItem(
                target,
                conflict.kind,
                conflict.entityKey,
                title,
                heads,
                localValue,
                localValue?.let { reviewDetails(diffFields, it) },
                events.map { event ->
                    Candidate(
                        event.id,
                        event.device,
                        event.value,
                        describe(conflict.kind, event.value) +
                            if (diffFields.isEmpty()) "" else " · " + reviewDetails(diffFields, event.value),
                    )
                },
                diffFields.joinToString("、") { fieldLabel(it) },
                diffFields.toList(),
            )
        }
        return reviews
    }

    /**
     * Missing or JSON-null fields are shown as "空".
     */
    private fun reviewDetails(fields: List<String>, value: JSONObject): String =
        fields.joinToString("；") { field ->
            "${fieldLabel(field)}：${fieldsOf(value)[field] ?: "空"}"
        }

    /**
     * Flattens one level: {"title":"A","metadata":{"language":"zh"}} becomes title=A and
     * metadata.language=zh; JSON nulls become Kotlin null, and a non-object metadata value stays a
     * single field.
     */
    private fun fieldsOf(value: JSONObject): Map<String, String?> {
        val fields = linkedMapOf<String, String?>()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val child = value.opt(key)
            if (child is JSONObject && key == "metadata") {
                val nestedKeys = child.keys()
                while (nestedKeys.hasNext()) {
                    val nested = nestedKeys.next()
                    fields["metadata.$nested"] = child.opt(nested)?.takeIf { it != JSONObject.NULL }?.toString()
                }
            } else {
                fields[key] = child?.takeIf { it != JSONObject.NULL }?.toString()
            }
        }
        return fields
    }

    /**
     * Fields without a label are shown under their raw name.
     */
    private fun fieldLabel(field: String): String = when (field) {
        "title" -> "书名"; "author" -> "作者"; "metadata" -> "书目资料"
        "metadata.language" -> "语言"; "metadata.publisher" -> "出版社"
        "metadata.identifier" -> "编号"; "metadata.publishedDate" -> "出版日期"
        "metadata.description" -> "简介"
        "text" -> "原文"; "color" -> "颜色"; "style" -> "线型"; "note" -> "笔记"
        "start", "end" -> "划线范围"
        "spine", "offset", "percent" -> "阅读位置"
        "deletedAt" -> "删除状态"
        else -> field
    }

    /**
     * Chapters are shown one-based and durations in whole minutes: durationMs 150000 reads as 2
     * minutes by integer division.
     */
    private fun describe(kind: String, value: JSONObject): String = when (kind) {
        "highlight" -> if (value.isNull("deletedAt")) "划线「${value.optString("text").take(24)}」 · ${value.optString("note", "无笔记")}"
        else "删除划线「${value.optString("text").take(24)}」"
        "book" -> if (value.isNull("deletedAt")) "保留《${value.optString("title")}》 · ${value.optString("author", "作者未填写")}"
        else "删除《${value.optString("title")}》"
        "session" -> "${value.optString("title", "阅读记录")} · ${value.optLong("durationMs") / 60000} 分钟"
        "progress", "progress2" -> "第 ${value.optInt("spine") + 1} 章 · 位置 ${value.optInt("offset")}"
        else -> "排版设置：字号 ${value.optInt("fontSize")}"
    }

    /** 按用户的选择解决一条冲突；冲突已变化或无法解决时返回 false。 */
    internal suspend fun resolve(client: WebDavClient, root: String, item: ReviewItem, chosenId: String?, merged: JSONObject? = null): Boolean =
        SyncEngine.exclusive { resolveLocked(client, root, item, chosenId, merged) }

    /**
     * Resets the caches, rebinds and refetches all four folders, then recomputes the entity's
     * heads; it returns false when the item belongs to another target, the heads moved or the
     * conflict row is gone.
     */
    private suspend fun resolveLocked(client: WebDavClient, root: String, item: ReviewItem, chosenId: String?, merged: JSONObject?): Boolean {
        history = null
        parsed.clear()
        parsedBytes.clear()
        validated.clear()
        bindTarget(requireVerified = true)
        if (item.targetKey != target) return false
        initializeTarget(root)
        fetchSegments(client, root, listOf("metadata", "progress", "progress2", "logs"))
        validateGraph()
        // Only the item's kind is scanned, so a local edit made since the review screen opened
        // becomes an event and shifts the heads, which fails the check below.
        detectLocalChanges(root, setOf(item.kind), dao.state(target)?.deviceId.orEmpty())
        val candidates = validateGraph()[item.kind to item.key].orEmpty()
        val currentHeads = when (val merge = DavCausality.merge(candidates)) {
            is DavMerge.Conflict -> merge.heads.mapTo(mutableSetOf()) { it.id }
            is DavMerge.Resolved -> merge.heads
            null -> emptySet()
        }
        if (currentHeads != item.heads.toSet()) return false
        if (dao.conflicts(target).none { it.kind == item.kind && it.entityKey == item.key }) return false

        // Every written value carries rejected; only the fallback with no local record sets it to
        // true, and applyResolved then records that value without touching local data.
        val value = when {
            merged != null -> JSONObject(merged.toString()).put("rejected", false)
            chosenId != null -> {
                // The chosen id must be one of the current heads; any other id returns false.
                val chosen = candidates.firstOrNull { it.id == chosenId && it.id in currentHeads }?.value
                    ?: return false
                JSONObject(chosen.toString()).put("rejected", false)
            }
            else -> {
                // 未指定候选时以本机快照为准；本机没有该记录时退回第一个候选并标记为拒绝。
                val current = local.syncSnapshot(item.kind, dao.state(target)?.deviceId.orEmpty())[item.key]
                current?.let {
                    local.preservingLocalProjection(
                        item.kind,
                        it,
                        dao.appliedOne(target, item.kind, item.key)?.valueJson?.let(::JSONObject)
                    ).put("rejected", false)
                } ?: JSONObject(candidates.first().value.toString()).put("rejected", true)
            }
        }

        // The conflict and heads are checked again in the transaction, so a concurrent change
        // between the reads above and the write returns false.
        val heads = item.heads.toSet()
        return db.withTransaction {
            // Rechecked inside the transaction because the conflict row may have changed since the
            // earlier reads.
            if (dao.conflicts(target).none { it.kind == item.kind && it.entityKey == item.key }) {
                return@withTransaction false
            }
            val merge = DavCausality.merge(
                dao.eventsForEntity(target, item.kind, item.key).map { event(it) }
            )
            val current = when (merge) {
                is DavMerge.Conflict -> merge.heads.map { it.id }.toSet()
                is DavMerge.Resolved -> merge.heads
                null -> emptySet()
            }
            if (current != heads) return@withTransaction false

            val state = requireNotNull(dao.state(target))
            // A merged value that becomes the applied head below is written to local data first;
            // a refused apply writes nothing.
            if (merged != null && chosenId == null && !local.applyEntity(item.kind, value, state.deviceId)) return@withTransaction false
            // The new event names every current head as a parent, so it supersedes the fork.
            val event = DavEvent(
                "${state.deviceId}-${state.nextSequence}-${UUID.randomUUID().toString().replace("-", "")}",
                state.deviceId,
                state.nextSequence,
                item.kind,
                item.key,
                heads.sorted(),
                value,
            )
            dao.putState(state.copy(nextSequence = state.nextSequence + 1))
            insertEvent(event.row(root, false))
            // A chosen head is not recorded as applied here, so a later applyResolved pass sees a
            // new resolved value and applies it to local data; merged and local values are already
            // local and are recorded directly.
            if (chosenId == null) {
                dao.putApplied(
                    DavAppliedEntity(
                        target = target,
                        kind = item.kind,
                        entityKey = item.key,
                        headsJson = JSONArray(listOf(event.id)).toString(),
                        valueJson = value.toString()
                    )
                )
            }
            dao.clearConflict(target, item.kind, item.key)
            true
        }
    }

    // Uploads the pending events of the given kinds, together with the book files they need.
    // Returns the ids of events held back because their book file is not on the server.
    private suspend fun uploadPending(
        client: WebDavClient,
        root: String,
        selected: Set<String>,
        onProgress: (SyncStage) -> Unit
    ): Set<String> {
        // Only unuploaded events of the selected kinds are considered; the list order is kept for
        // the upload loop below.
        val pending = dao.pending(target).filter { it.kind in selected }
        val total = pending.size
        if (pending.isEmpty()) return emptySet()
        onProgress(SyncStage(SyncStage.Phase.UPLOADING, 0, total))
        val byId = pending.associate { it.eventId to event(it) }
        val storedRows = historyRows()
        // Live book events that are neither rejected nor metadata-only need their file on the
        // server.
        val bookTargets = pending.filter {
            val event = byId.getValue(it.eventId)
            event.kind == "book" && event.value.isNull("deletedAt") &&
                !event.value.optBoolean("rejected") && !event.value.optBoolean("metadataOnly")
        }
        val knownBooks =
            if (bookTargets.isEmpty()) {
                mutableSetOf<String>()
            } else {
                // The books folder is created only when book file sync is on; a 404 listing is
                // tolerated only when it is off, and then every book counts as absent.
                if (store.options.books) client.ensureDir("$root/books")
                try {
                    requests++
                    val list = client.list("$root/books")
                    received += list.responseBytes
                    listingBytes += list.responseBytes
                    list.entries.map { it.path }.toMutableSet()
                } catch (error: WebDavException) {
                    if (error.status != 404 || store.options.books) {
                        throw error
                    }
                    mutableSetOf<String>()
                }
            }

        // With book file sync on nothing is held back, because the loop below uploads the files;
        // with it off, book events whose file is not listed remotely are held back.
        val missingBooks = if (store.options.books) {
            mutableSetOf<String>()
        } else {
            bookTargets.filter {
                val book = byId.getValue(it.eventId).value
                "$root/books/${book.getString("hash")}.${book.getString("format")}" !in knownBooks
            }.map { it.eventId }.toMutableSet()
        }
        // Events that depend on a held-back event are held back as well.
        do {
            // Repeats until no new id is added: if A is held back and B has A as parent and C has
            // B as parent, B and then C join the set.
            val before = missingBooks.size
            for (row in pending) {
                if (byId.getValue(row.eventId).parents.any { it in missingBooks }) {
                    missingBooks += row.eventId
                }
            }
        } while (missingBooks.size != before)
        val rows = pending.filter { it.eventId !in missingBooks }
        if (rows.isEmpty()) return missingBooks

        // Each target folder is ensured once, before any event is written.
        rows.map { it.path.substringBeforeLast('/') }.toSet().forEach { client.ensureDir(it) }
        // Seeded with already uploaded ids, so events whose parents were uploaded in earlier runs
        // qualify at once.
        val uploaded = storedRows.filter { it.uploaded }.map { it.eventId }.toMutableSet()
        val remaining = rows.toMutableList()
        var done = 0
        while (remaining.isNotEmpty()) {
            // Picks the first row whose parents are all uploaded, so parents always reach the
            // server before children; when no row qualifies, the rest stay pending for a later
            // run.
            val row = remaining.firstOrNull { queued ->
                byId.getValue(queued.eventId).parents.all { it in uploaded }
            } ?: break
            remaining.remove(row)
            coroutineContext.ensureActive()
            ensureCurrent()
            val event = byId.getValue(row.eventId)
            // A live book file missing remotely is uploaded from the local copy, or first
            // downloaded from the server's books folders into a temp file whose hash must match.
            if (event.kind == "book" && event.value.isNull("deletedAt") &&
                !event.value.optBoolean("rejected") && !event.value.optBoolean("metadataOnly")
            ) {
                val book = SyncBook.from(event.value)
                val remotePath = "$root/books/${book.hash}.${book.format}"
                if (remotePath !in knownBooks) {
                    val localFile = db.bookDao().findByHash(book.hash)?.filePath?.let(::File)
                    val temp = if (localFile?.isFile == true) null else
                        File.createTempFile("dav-migrate-", ".book", context.cacheDir)
                    val file = temp ?: localFile!!
                    try {
                        if (temp != null) {
                            val actual = openBook(client, root, book).use { input ->
                                temp.outputStream().use { output ->
                                    ContentHash.copyAndHash(input, output)
                                }
                            }
                            require(actual == book.hash) { "旧同步书籍内容校验失败" }
                        }
                        ensureCurrent()
                        requests++
                        try {
                            // A 412 means a file already exists at that path; it is accepted only
                            // when its content hashes to the expected book hash, read through an
                            // output stream that discards the bytes.
                            client.putFile(remotePath, file, book.hash, "*")
                        } catch (error: WebDavException) {
                            if (error.status != 412) throw error
                            val digest = client.open(remotePath).use { remote ->
                                ContentHash.copyAndHash(remote, object : java.io.OutputStream() {
                                    override fun write(value: Int) = Unit
                                    override fun write(value: ByteArray, offset: Int, length: Int) = Unit
                                })
                            }
                            require(digest == book.hash) { "远端已有书籍内容校验失败" }
                        }
                        // The local file length is counted as sent even when the existing remote
                        // file was accepted instead.
                        sent += file.length()
                    } finally {
                        temp?.delete()
                    }
                    knownBooks.add(remotePath)
                }
            }
            ensureCurrent()
            try {
                requests++
                client.putBytes(row.path, row.bytes, ifNoneMatch = "*")
                sent += row.bytes.size
            } catch (error: WebDavException) {
                if (error.status != 412) throw error
                ensureCurrent()
                requests++
                val remote = client.getBytes(row.path)
                if (remote == null || !remote.contentEquals(row.bytes)) {
                    throw WebDavException(412, "同步路径已有不同内容：${row.path}")
                }
                received += remote.size
            }
            ensureCurrent()
            requests++
            val remote = client.getBytes(row.path)
            require(remote != null && remote.contentEquals(row.bytes)) { "同步上传后校验失败：${row.path}" }
            received += remote.size
            db.withTransaction {
                dao.markUploaded(target, row.eventId)
            }
            uploaded += row.eventId
            uploadedRecordCount++
            done++
            if (done % 20 == 0 || done == total) onProgress(SyncStage(SyncStage.Phase.UPLOADING, done, total))
        }
        // Sends a final progress update when the loop stopped early or the last count was not
        // reported.
        if (done != total) onProgress(SyncStage(SyncStage.Phase.UPLOADING, done, total))
        return missingBooks
    }

    private fun openBook(client: WebDavClient, root: String, book: SyncBook): InputStream =
        try {
            client.open("$root/books/${book.hash}.${book.format}")
        } catch (error: WebDavException) {
            if (error.status != 404) throw error
            // Fall back to the v2 layout when the book is not at the top level.
            client.open("$root/v2/books/${book.hash}.${book.format}")
        }

    /**
     * Merges each kind+key group and writes resolved values into local data, returning how many
     * were applied; conflicts are stored for review, except progress kinds, which are settled
     * here.
     */
    private suspend fun applyResolved(
        client: WebDavClient,
        root: String,
        selected: Set<String>,
        mayPublish: Boolean,
        localDevice: String,
        onStage: (SyncStage) -> Unit,
    ): Int {
        val graph = validateGraph(selected)
        var applied = 0
        // Example: ("book","h1") comes before ("highlight","a"), and keys of one kind are sorted
        // by text.
        val work = graph.entries.sortedWith(
            compareBy({ kinds.indexOf(it.key.first) }, { it.key.second }),
        )
        var done = 0
        onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL, 0, work.size))
        for ((node, nodeEvents) in work) {
            val position = done
            // position is zero-based; progress is reported at 20, 40 and so on, and once more
            // after the loop.
            done = position + 1
            // Progress is reported every 20 nodes.
            if (position > 0 && position % 20 == 0) {
                onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL, position, work.size))
            }
            val (kind, id) = node
            if (kind !in selected) continue
            // A null merge means the group has no events, so the node is skipped.
            val resolved = DavCausality.merge(nodeEvents) ?: continue
            if (resolved is DavMerge.Conflict) {
                // Progress conflicts take the head with the largest updatedAt, a missing one
                // counting as 0, and are never stored as conflicts; progress2 conflicts are
                // dropped without applying anything.
                if (kind == "progress") {
                    resolved.heads.maxByOrNull { it.value.optLong("updatedAt") }?.let {
                        local.applyEntity("progress", it.value, localDevice)
                    }
                    dao.clearConflict(target, kind, id)
                    continue
                }
                if (kind == "progress2") {
                    dao.clearConflict(target, kind, id)
                    continue
                }
                dao.putConflict(
                    DavConflictEntity(
                        target, kind, id,
                        JSONArray(resolved.heads.map { it.id }).toString(),
                    ),
                )
                continue
            }
            resolved as DavMerge.Resolved
            val heads = resolved.heads.sorted()
            // Resolved progress is applied directly and records no applied row.
            if (kind == "progress") {
                local.applyEntity("progress", resolved.value, localDevice)
                dao.clearConflict(target, kind, id)
                continue
            }
            if (kind == "progress2") {
                // progress2 is applied only if the heads are still current inside the transaction;
                // a refused apply writes nothing and is not counted.
                val progressApplied = db.withTransaction {
                    ensureCurrent()
                    // Heads are checked before any write.
                    requireCurrentHeads(kind, id, resolved.heads)
                    if (!local.applyEntity("progress2", resolved.value, localDevice)) return@withTransaction false
                    dao.putApplied(
                        DavAppliedEntity(target, kind, id, JSONArray(heads).toString(), resolved.value.toString()),
                    )
                    dao.clearConflict(target, kind, id)
                    true
                }
                if (progressApplied) applied++
                continue
            }
            // Already applied with the same heads and semantic value: the node is skipped unless
            // it is a live book whose file is missing locally or fails its hash.
            val already = dao.appliedOne(target, kind, id)
            if (already != null &&
                parseHeads(already.headsJson).toSet() == resolved.heads &&
                DavCausality.semantic(kind, JSONObject(already.valueJson)) ==
                DavCausality.semantic(kind, resolved.value)
            ) {
                // An already applied book still needs a matching file on the device.
                val bookMissing = kind == "book" && store.options.books &&
                    resolved.value.isNull("deletedAt") &&
                    !resolved.value.optBoolean("metadataOnly") &&
                    db.bookDao().findByHash(id)?.let { File(it.filePath) }
                        ?.let { it.isFile && ContentHash.of(it) == id } != true
                if (!bookMissing) {
                    dao.clearConflict(target, kind, id)
                    continue
                }
            }
            val current = local.syncSnapshot(kind, localDevice)[id]
            // Leave the node alone when the local copy changed since it was last applied.
            if ((kind != "session" || DavSessionOwnership.canPublish(nodeEvents, false, localDevice)) &&
                already != null && current != null &&
                DavCausality.semantic(
                    kind,
                    local.preservingLocalProjection(kind, current, JSONObject(already.valueJson)),
                ) != DavCausality.semantic(kind, JSONObject(already.valueJson))
            ) continue
            // Rejected values are recorded as applied without changing local data.
            if (resolved.value.optBoolean("rejected")) {
                dao.putApplied(
                    DavAppliedEntity(target, kind, id, JSONArray(heads).toString(), resolved.value.toString()),
                )
                dao.clearConflict(target, kind, id)
                continue
            }
            // A live book whose local file is missing, empty or has the wrong hash is downloaded;
            // when it is metadata only or book sync is off, the node is skipped and no applied row
            // is written.
            if (kind == "book" && resolved.value.isNull("deletedAt")) {
                val book = SyncBook.from(resolved.value)
                val row = db.bookDao().findByHash(book.hash)
                val deviceFile = row?.filePath?.let { File(it) }
                if (deviceFile == null || !deviceFile.isFile || deviceFile.length() == 0L ||
                    ContentHash.of(deviceFile) != book.hash
                ) {
                    if (resolved.value.optBoolean("metadataOnly") || !store.options.books) continue
                    val format = BookFormat.fromId(book.format)
                    onStage(SyncStage(SyncStage.Phase.DOWNLOADING_BOOK))
                    requests++
                    BookImporter.importStream(
                        context,
                        "${book.title}.${format.id}",
                        format,
                        book.hash,
                        book.addedAt,
                        book.lastOpenedAt,
                        {
                            // Run by the importer: heads must still match and the book row must be
                            // unchanged, so a concurrent change fails the import.
                            ensureCurrent()
                            requireCurrentHeads(kind, id, resolved.heads)
                            if (row != null) require(db.bookDao().findByHash(book.hash) == row) { "\u672c\u673a\u4e66\u7c4d\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u8bd5" }
                        },
                        ::ensureCurrent,
                    ) { openBook(client, root, book) }
                    downloadedBookCount++
                    onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL, position, work.size))
                }
            }
            currentCoroutineContext().ensureActive()
            ensureCurrent()
            // The divergence check is repeated inside the transaction because local data may have
            // changed during a book download.
            val didApply = db.withTransaction {
                ensureCurrent()
                requireCurrentHeads(kind, id, resolved.heads)
                val localValue = local.syncSnapshot(kind, localDevice)[id]
                val appliedValue = dao.appliedOne(target, kind, id)
                // Skip when the local value has diverged from the last applied one
                if ((kind != "session" || DavSessionOwnership.canPublish(
                        nodeEvents,
                        false,
                        localDevice,
                    )) &&
                    appliedValue != null && localValue != null &&
                    DavCausality.semantic(
                        kind,
                        local.preservingLocalProjection(kind, localValue, JSONObject(appliedValue.valueJson)),
                    ) !=
                    DavCausality.semantic(kind, JSONObject(appliedValue.valueJson))
                ) return@withTransaction false
                // A refused apply leaves the applied row and conflict untouched and is not
                // counted.
                if (!local.applyEntity(kind, resolved.value, localDevice)) return@withTransaction false
                dao.putApplied(
                    DavAppliedEntity(target, kind, id, JSONArray(heads).toString(), resolved.value.toString()),
                )
                dao.clearConflict(target, kind, id)
                ensureCurrent()
                true
            }
            if (didApply) {
                applied++
                if (kind == "highlight" && ReaderTargets.configured(context) != null) {
                    ReaderSyncScheduler.request(context)
                }
                // Example: heads [a,b] resolved to one value get a new event with parents [a,b],
                // so other devices converge on a single head.
                if (mayPublish && heads.size > 1) {
                    reserve(root, kind, id, resolved.value, heads, true, resolved.value)
                }
            }
        }
        onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL, work.size, work.size))
        return applied
    }

    /** A user decision for one conflicting target. */
    sealed class Resolution {
        data class Head(val bundle: JSONObject) : Resolution()
        object KeepLocal : Resolution()
        object Delete : Resolution()
        data class Merged(
            val side: String,
            val fieldPicks: Map<String, JSONObject?> = emptyMap(),
        ) : Resolution()
    }

    /** A conflicting write, for the review screen. */
    data class ReviewItem(
        val targetKey: String,
        val kind: String,
        val key: String,
        val title: String,
        val heads: List<String>,
        val local: JSONObject?,
        val localSummary: String?,
        val candidates: List<Candidate>,
        val differingFields: String,
        val fieldNames: List<String> = emptyList(),
    )

    /**
     * The summary is the describe() text, followed by the differing fields' values when there are
     * any.
     */
    data class Candidate(val id: String, val device: String, val value: JSONObject, val summary: String)

    private companion object {
        /**
         * The name of the marker file initializeTarget checks in no-backup storage before keeping
         * stored device ids.
         */
        const val DEVICE_ID_MARKER = "dav-device-id-v1"
        // Serialises identity updates within this process; initialization is serialized across every DavEngine instance.
        val identityMutex = Mutex()
    }
}
