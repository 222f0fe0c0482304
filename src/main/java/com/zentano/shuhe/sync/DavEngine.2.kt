package com.zentano.shuhe.sync

import androidx.room.withTransaction
import com.zentano.shuhe.data.db.DavEventEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class DavEngine(private val db: ShuheDatabase) {
    private val dao = db.davSyncDao()
    private val local = SyncEngine(db)
    private val kinds = SyncCanonical.RUNTIME_EVENT_TYPES
    private var listedEntryCount = 0L
    private var fetchedRecordCount = 0L
    private var uploadedRecordCount = 0L
    private var appliedRecordCount = 0L
    private var downloadedBookCount = 0L
    private var cacheHitCount = 0L
    private var requests = 0
    private var sent = 0L
    private var received = 0L
    private var listingBytes = 0L
    private val warnings = mutableListOf<String>()
    private var historyReadCount = 0
    private var parsedEventCount = 0
    private var history: Map<String, DavEventEntity>? = null
    private val remotePaths = mutableSetOf<String>()
    private var target = ""

    private val parsed = mutableMapOf<String, DavEvent>()
    private val parsedBytes = mutableMapOf<String, ByteArray>()

    private val validated = mutableMapOf<Set<String>, Map<Pair<String, String>, List<DavEvent>>>()

    suspend fun sync(
        client: WebDavClient,
        root: String,
        mode: SyncMode,
        options: SyncOptions,
        onStage: (SyncStage) -> Unit,
    ): SyncReport {
        // The engine keeps per-run caches and counters as fields, so every call resets them first;
        // otherwise parsed events, validated graphs and metrics from an earlier run would leak
        // into this one.
        history = null
        parsed.clear(); parsedBytes.clear(); validated.clear()
        historyReadCount = 0; parsedEventCount = 0; listedEntryCount = 0; fetchedRecordCount = 0; uploadedRecordCount = 0
        appliedRecordCount = 0; downloadedBookCount = 0; cacheHitCount = 0; requests = 0; sent = 0; received = 0; listingBytes = 0; warnings.clear(); remotePaths.clear()
        val selected =
            when (mode) {
                // "book" is always selected in a full sync, and any kind not listed here falls
                // under the typography option.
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
        // With nothing selected the call reports success before any connection check or request.
        if (selected.isEmpty()) return SyncReport(true, mode, message = "所选同步内容已关闭")
        onStage(SyncStage(SyncStage.Phase.CHECKING_CONNECTION))
        bindTarget(true)
        initializeTarget(root)
        // initializeTarget must have stored a state row with a device id for this target; without
        // one the sync fails here.
        val localDevice = requireNotNull(dao.state(target)?.deviceId) { "同步设备标识缺失" }
        // Cancellation is checked between network phases, before the ensureCurrent check.
        coroutineContext.ensureActive()
        ensureCurrent()
        val incrementalShards = listOf("progress", "progress2")
        // Incremental modes fetch only the two progress shards; only a full sync also reads
        // metadata and logs.
        fetchSegments(client, root, if (mode == SyncMode.FULL) listOf("metadata", "progress", "progress2", "logs") else incrementalShards, onStage)
        coroutineContext.ensureActive()
        ensureCurrent()
        if ("session" in selected) repairSessionNormalization(client, localDevice)
        validateGraph(selected)
        onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL))
        if ("book" in selected) local.ensureHashes(mutableListOf())
        detectLocalChanges(root, selected, localDevice)
        // Graph validation runs again because detectLocalChanges can add events after the first
        // check.
        validateGraph(selected)
        val changed = applyResolved(client, root, selected, mode != SyncMode.PULL_PROGRESS, localDevice, onStage)
        appliedRecordCount = changed.toLong()
        // Progress is recomputed in one transaction so readers never see a partly merged state.
        if ("progress2" in selected && mode in setOf(SyncMode.PULL_PROGRESS, SyncMode.FULL)) db.withTransaction { recomputeProgressLocked() }
        val deferredImports =
            if (mode == SyncMode.PULL_PROGRESS) {
                emptySet()
            } else {
                uploadPending(client, root, selected, onStage)
            }
        // Progress conflicts are cleared, so the count below covers only other selected kinds.
        dao.clearProgressConflicts(target)
        val conflicts = dao.conflicts(target).count {
            it.kind in selected && it.kind != "progress" && it.kind != "progress2"
        }
        val resolved =
            dao.conflicts(target).flatMap {
                parseHeads(it.headIdsJson)
            }.toSet()
        // Events that are conflict heads or deferred book imports do not count as pending.
        val pending =
            dao.pending(target).count {
                it.kind in selected && it.eventId !in resolved && it.eventId !in deferredImports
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
        val report = client.metrics()
        // A pull-only sync counts as successful even with pending uploads.
        return SyncReport(
            pending == 0 || mode == SyncMode.PULL_PROGRESS,
            mode,
            progressUpdated = if ("progress" in selected) changed else 0,
            warnings =
                warnings +
                    if (conflicts > 0) listOf("有 $conflicts 项 WebDAV 版本冲突，请在同步设置中处理") else emptyList(),
            message = message,
            hasPendingConflicts = pending > 0,
            conflictCount = conflicts,
            pendingCount = pending,
            requests = report.requests,
            uploadedBytes = report.sentBytes,
            downloadedBytes = report.receivedBytes,
            listedEntries = listingBytes,
        )
    }
}
