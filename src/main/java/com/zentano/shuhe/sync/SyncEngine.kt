/*
 * Synchronizes books, highlights, reading progress, typography and reading sessions between the
 * local Room database and a sync target, and finds resume positions written by other devices. sync
 * runs under one mutex shared by the whole process. It publishes status projections, hands the
 * work to runSync on the IO dispatcher, and in finally clears the status and saves run metrics
 * under NonCancellable. The snapshot methods turn local rows into JSON records keyed per kind, and
 * applyEntity writes one incoming record of a kind back into the tables. Several paths re-read
 * store.fullFingerprint and drop their result if it changed, so output is only used against the
 * target it was computed for.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.os.Build
import androidx.room.withTransaction
import com.zentano.shuhe.data.BookStorage
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.TypographyStore
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ReadingSessionEntity
import com.zentano.shuhe.data.db.RemoteProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.newUid
import com.zentano.shuhe.data.model.TypographyPrefs
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * 书籍、笔记、进度、排版与阅读记录的同步；同一时刻只允许一条同步流程执行。
 */
class SyncEngine(internal val context: Context) {

    /**
     * Supplies the enabled flag, options, source, device name, target keys and fingerprint that
     * almost every method here reads.
     */
    internal val store = SyncStore(context)
    internal val db = ShuheDatabase.get(context)
    /**
     * Local typography preferences and their update time, read by mergeTypography and written by
     * the typography branch of applyEntity.
     */
    private val typography = TypographyStore(context)

    /** 先拉取远端进度；同步成功且同步目标未变时再计算续读位置。 */
    internal suspend fun pullAndResume(bookId: Long, hash: String): ResumeJump? {
        // The fingerprint is taken before the pull, so a target change while the pull is running
        // makes the later comparison fail and no resume is offered.
        val fingerprint = store.fullFingerprint()
        if (!store.enabled) return null
        val report = sync(SyncMode.PULL_PROGRESS)
        // Gives up on a failed report, on sync switched off during the run, or on a changed
        // target. It then passes the original fingerprint so resumeTarget checks against the same
        // target.
        if (!report.ok || !store.enabled || store.fullFingerprint() != fingerprint) return null
        return resumeTarget(bookId, hash, fingerprint)
    }

    /**
     * Callers that arrive while a run holds singleFlight suspend until it finishes, so runs never
     * overlap. The onStage callback and the status ref are handed to runSync, which reports stages
     * and can overwrite the initial failed status.
     */
    suspend fun sync(
        mode: SyncMode,
        onStage: (SyncStage) -> Unit = {},
    ): SyncReport = singleFlight.withLock {
        val fingerprint = store.fullFingerprint()
        // Marks a sync as active for this target until the finally block resets it to null.
        SyncStatusProjection.davActivity.value = fingerprint
        val metrics = SyncRunMetrics(
            "dav",
            when (mode) {
                SyncMode.FULL -> "full"
                SyncMode.PULL_PROGRESS -> "pullProgress"
                SyncMode.PUSH_PROGRESS -> "pushProgress"
            },
        )
        // These refs are filled in by runSync, so finally can still read the client and scope that
        // were reached when runSync throws partway.
        val client = Ref.ObjectRef<WebDavClient?>()
        val scope = Ref.ObjectRef<String?>()
        val status = Ref.ObjectRef<String>().apply { element = "failed" }
        try { withContext(Dispatchers.IO) {
            runSync(mode, client, scope, fingerprint, metrics, status, onStage)
        }
        } catch (c: CancellationException) {
            // Records cancellation in the status and rethrows it, so the caller's coroutine still
            // sees the cancellation.
            status.element = "cancelled"; throw c
        } finally {
            SyncStatusProjection.davActivity.value = null
            SyncStatusProjection.davStage.value = null
            // client.element is null when runSync never created a client, and wire then receives
            // null.
            metrics.wire(client.element?.metrics())
            // A run record is written only when runSync set a scope key. NonCancellable lets the
            // save finish even when the sync coroutine was cancelled.
            scope.element?.let { key ->
                withContext(NonCancellable + Dispatchers.IO) { saveSyncRun(metrics, this@SyncEngine, key, status) }
            }
        }
    }

    /** 用云端书籍信息覆盖本机书名、作者与元数据；刚下载的本机书（downloadedId）不比较更新时间。 */
    internal suspend fun applyBookInfo(book: SyncBook, downloadedId: Long? = null) {
        // A blank cloud title is ignored so it can never replace a real local title.
        if (book.title.isBlank()) return
        db.withTransaction {
        val local = db.bookDao().liveByHash(book.hash) ?: return@withTransaction
        // Example: local updatedAt 1000 and addedAt 1200 with cloud updatedAt 1100 gives 1100 <=
        // 1200, so nothing changes. A book whose id equals downloadedId skips this test and is
        // always updated.
        if (local.id != downloadedId && book.updatedAt <= maxOf(local.updatedAt, local.addedAt)) return@withTransaction
        // Null metadata keeps all five local fields. Non-null metadata replaces all five with the
        // cloud values.
        val m = book.metadata
        db.bookDao().updateInfo(
            local.id, book.title, book.author,
            if (m != null) m.publisher else local.publisher,
            if (m != null) m.publishedDate else local.publishedDate,
            if (m != null) m.identifier else local.identifier,
            if (m != null) m.language else local.language,
            if (m != null) m.description else local.description,
            book.updatedAt,
        )
        }
    }

    /**
     * Each delete is wrapped on its own, so one failure does not stop the others or throw into
     * applyEntity.
     */
    private fun deleteLocalFiles(book: BookEntity) {
        runCatching { java.io.File(book.filePath).delete() }
        runCatching { BookStorage.workDirFor(book.filePath).deleteRecursively() }
        book.coverPath?.let { p -> runCatching { java.io.File(p).delete() } }
    }

    /** 续读跳转结果：来源设备名与跳转前的本机进度。 */
    internal data class ResumeJump(val deviceName: String?, val previous: ProgressEntity?)

    /** 找到其他设备的续读位置并应用到本机进度。 */
    internal suspend fun resumeTarget(
        bookId: Long,
        hash: String,
        expectedFingerprint: String = store.fullFingerprint(),
    ): ResumeJump? {
        /**
         * Returns null when no candidate exists or ReadingResume.apply declines it; otherwise it
         * reports the source device and the progress that was replaced.
         */
        val candidate = resumeCandidate(bookId, hash, expectedFingerprint) ?: return null
        val applied = ReadingResume.apply(context, candidate) ?: return null
        return ResumeJump(candidate.deviceName, applied.previous)
    }

    /**
     * cachedPositions lets a caller pass progress2 records it already parsed. That skips the
     * database read and also the legacy fallback.
     */
    internal suspend fun resumeCandidate(
        bookId: Long,
        hash: String,
        expectedFingerprint: String = store.fullFingerprint(),
        cachedPositions: List<SyncProgress>? = null,
    ): ResumeCandidate? = withContext(Dispatchers.IO) {
        if (!store.enabled || !store.options.progress) return@withContext null
        // 同步目标已变化时不给出续读位置。
        if (store.fullFingerprint() != expectedFingerprint) return@withContext null
        // For the note source the target key is scoped to the account uid stored for the
        // configured reader endpoint. Without a configured reader or a stored identity, no resume
        // is offered.
        val accountUid = if (store.source == "note") {
            val reader = ReaderTargets.configured(context) ?: return@withContext null
            db.readerSyncDao().identity(reader.endpoint, reader.fingerprint)?.accountUid
                ?: return@withContext null
        } else null
        val targetKey = if (accountUid == null) store.targetKey() else store.targetKey(accountUid)
        // Without the stored state and this device's id, this device's own progress cannot be told
        // apart from other devices' progress, so the lookup stops.
        val v2State = db.davSyncDao().state(targetKey) ?: return@withContext null
        val deviceId = v2State.deviceId ?: return@withContext null
        // Reads the applied progress2 rows whose key pattern starts with this book's hash and a
        // colon.
        val v2 = if (cachedPositions != null) emptyList() else db.davSyncDao().appliedWithPrefix(
            targetKey, "progress2", "$hash:%",
        )
        // Rows whose JSON fails to parse are dropped without a warning.
        val local = cachedPositions ?: v2.mapNotNull { row ->
            runCatching { SyncProgress.from(org.json.JSONObject(row.valueJson)) }.getOrNull()
        }
        // 同一本书在其他设备上的进度。
        val others = local.filter { it.hash == hash && it.deviceId != null && it.deviceId != deviceId }
        // 没有任何 progress2 记录时，退回到旧版 progress 事件的合并结果。
        val legacy = if (cachedPositions != null || local.isNotEmpty()) {
            null
        } else db.davSyncDao().eventsForEntity(targetKey, "progress", hash).map {
            // Each stored legacy event is parsed from its bytes and path before the causal merge.
            DavEvent.parse(it.bytes, it.path)
        }.let { events ->
            when (val projection = DavCausality.merge(events)) {
                is DavMerge.Resolved -> SyncProgress.from(projection.value)
                // 冲突时取更新时间最晚的一个分支。
                is DavMerge.Conflict -> projection.heads.maxByOrNull { it.value.optLong("updatedAt") }
                    ?.let { SyncProgress.from(it.value) }
                // When merge yields no projection, there is no legacy position either.
                null -> null
            }
        }
        // The time is captured once, outside the transaction, and passed to the six-argument
        // resumeCandidate overload.
        val now = System.currentTimeMillis()
        db.withTransaction {
            // Checked again inside the transaction because the target may have changed during the
            // reads above; returning null here discards the candidate.
            if (store.fullFingerprint() != expectedFingerprint) return@withTransaction null
            resumeCandidate(expectedFingerprint, bookId, hash, others, legacy, now)
        }
    }

    /** 为冲突笔记建立一份新 uid 的本地副本并返回其 id；原笔记不存在或已删除时返回 null。 */
    internal suspend fun copyHighlightForConflict(uid: String): Long? = withContext(Dispatchers.IO) {
        val dao = db.highlightDao()
        // The uid is tried both as given and with dashes removed, so either spelling finds the
        // note.
        val source = dao.findByUidAliases(uid, uid.replace("-", "")) ?: return@withContext null
        if (source.deletedAt != null) return@withContext null
        // 副本不带原笔记的编号与 uid。
        val now = System.currentTimeMillis()
        // id 0 lets insert assign a new row. The copy keeps the book, position, colour, text and
        // note of the source.
        val copyId = dao.insert(source.copy(
            id = 0,
            uid = newUid(),
            number = 0,
            numberConfirmed = false,
            createdAt = now,
            updatedAt = now,
        ))
        // The copy is queued for Reader sync only when a reader target is configured, and it is
        // flagged as newly created.
        val target = ReaderTargets.configured(context)
        if (target != null) {
            val queue = ReaderSyncQueue(context)
            queue.enqueueHighlightInTransaction(target, copyId, now, newlyCreated = true)
        }
        copyId
    }

    /**
     * Legacy progress is stored under the fixed device id legacy, so at most one such row exists
     * per book.
     */
    private suspend fun importLegacyProgress(hash: String, p: SyncProgress) {
        // 已有其他设备的进度时不再导入旧版进度。
        val existing = db.remoteProgressDao().forBook(hash)
        if (existing.any { it.deviceId != "legacy" }) return
        val local = existing.firstOrNull { it.deviceId == "legacy" }
        // 已有的"旧设备"进度不比导入的旧时，不覆盖。
        if (local != null && local.updatedAt >= p.updatedAt) return
        db.remoteProgressDao().upsert(
            RemoteProgressEntity(
                bookHash = hash, deviceId = "legacy", deviceName = "旧设备",
                spineIndex = p.spine, charOffset = p.offset, percent = p.percent,
                updatedAt = p.updatedAt, observedAt = System.currentTimeMillis(),
            ),
        )
    }

    // ====== 排版：最近写入者赢；从云端落定时保留本机页尺寸 ======

    /** 云端较新时按云端更新时间保存；返回要发布的设置、更新时间，以及是否有变化需要发布。 */
    internal fun mergeTypography(
        remote: SyncLibrary,
        options: SyncOptions,
        warnings: MutableList<String>,
        applyRemote: Boolean = true,
    ): Triple<String?, Long, Boolean> {
        // With typography sync off, the remote values are passed through and the flag is false, so
        // nothing is published.
        if (!options.typography) return Triple(remote.typographyJson, remote.typographyUpdatedAt, false)
        // 云端设置解析失败时保留本机设置与时间。
        val localTime = typography.updatedAt()
        val localPrefs = typography.load()
        val localText = toJson(localPrefs).toString()
        val remoteJson = remote.typographyJson
        // The comparison is strict: if local and remote both have time 2000, the local settings
        // win and the final return gives false.
        if (remoteJson != null && remote.typographyUpdatedAt > localTime)
            return runCatching {
                val cloud = fromJson(JSONObject(remoteJson))
                // The cloud settings are taken in full except screen, which stays as on this
                // device.
                val merged = cloud.copy(screen = localPrefs.screen)
                // With applyRemote false, the merged result is computed and returned but not saved
                // locally.
                if (applyRemote) typography.saveFromSync(merged, remote.typographyUpdatedAt)
                Triple(toJson(merged).toString(), remote.typographyUpdatedAt, true)
            }.getOrElse { _ ->
                warnings += "云端排版设置解析失败，已保留本机设置"
                Triple(localText, localTime, false)
            }

        // 本机设置比云端新时标记为需要发布。
        return Triple(localText, localTime, localTime > remote.typographyUpdatedAt)
    }

    /**
     * Deleted books are included with their deletedAt so deletions propagate. A book with
     * updatedAt 0 reports addedAt instead.
     */
    internal suspend fun snapshotBooks(): List<SyncBook> =
        // 没有 contentHash 的书不参与同步。
        db.bookDao().allIncludingDeleted().mapNotNull { b ->
            val identity = b.contentHash ?: return@mapNotNull null
            SyncBook(
                identity, b.title, b.author, b.format, b.charCount, b.chapterCount,
                b.addedAt, b.lastOpenedAt, if (b.updatedAt > 0) b.updatedAt else b.addedAt,
                b.deletedAt,
                SyncBookMetadata(
                    b.publisher, b.publishedDate, b.identifier,
                    b.language, b.description,
                ),
            )
        }

    // 所属书不存在或没有 contentHash 的笔记不参与同步。
    internal suspend fun snapshotHighlights(): List<SyncHighlight> {
        // Books, deleted ones included, indexed by id, so each highlight can look up its book's
        // content hash.
        val books = db.bookDao().allIncludingDeleted().associateBy { it.id }
        return db.highlightDao().allIncludingDeleted().mapNotNull { h ->
            val book = books[h.bookId] ?: return@mapNotNull null
            val identity = book.contentHash ?: return@mapNotNull null
            SyncHighlight(
                h.uid, identity, h.spineIndex, h.startOffset, h.endOffset, h.color,
                h.style, h.text, h.note, h.chapterTitle,
                h.createdAt, if (h.updatedAt > 0) h.updatedAt else h.createdAt, h.deletedAt,
                number = h.number, numberConfirmed = h.numberConfirmed,
            )
        }
    }

    /**
     * deviceId 为空时给出旧版进度投影；传入 deviceId 时只返回本机写入的进度，
     * 并附带设备标识与设备名。
     */
    internal suspend fun snapshotProgress(deviceId: String? = null): List<SyncProgress> {
        // 只取未删除且有 contentHash 的书。
        val books = db.bookDao().allIncludingDeleted()
            .filter { it.deletedAt == null }
            .mapNotNull { book -> book.contentHash?.let { book.id to it } }.toMap()
        // The device name is attached only for per-device progress2 records.
        val deviceName = deviceId?.let { store.deviceName }
        val note = NoteStore(context)
        val writerUid = note.deviceUid()
        // Sessions are only needed for the restored-heartbeat check, so they are not loaded in
        // legacy mode.
        val sessions = if (deviceId == null) emptyList() else db.readingSessionDao().all()
        return db.progressDao().all().mapNotNull { p ->
            val hash = books[p.bookId] ?: return@mapNotNull null
            // 只发布本机写入的进度，或与本机阅读记录吻合的未标记来源的进度。
            if (deviceId != null) {
                // Owned means a positive local revision and a sourceKey that starts with local:
                // and ends with a colon plus this writer's uid.
                val owned = p.localRevision > 0 && p.sourceKey != null && p.sourceKey!!.startsWith("local:") && p.sourceKey!!.endsWith(":$writerUid")
                // Accepts unsourced progress when the writer was not restored and a local session
                // on this Build.MODEL matches the book, end chapter and offset, shows some
                // activity, and ended within 5000 ms of it. Example: progress at 14_000 against a
                // session at 10_000 passes; progress at 16_000 does not.
                val restoredHeartbeat = p.sourceKey == null && !note.writerWasRestored && sessions.any {
                    !it.remote && it.device == Build.MODEL && it.bookHash == hash &&
                        (it.pagesTurned > 0 || it.chaptersVisited > 0) &&
                        it.endChapter == p.spineIndex && it.endOffset != null && it.endOffset == p.charOffset &&
                        kotlin.math.abs(it.updatedAt - p.updatedAt) <= 5_000L
                }
                if (!owned && !restoredHeartbeat) return@mapNotNull null
            }
            SyncProgress(
                hash, p.spineIndex, p.charOffset, p.percent, p.updatedAt,
                deviceId = deviceId, deviceName = deviceName,
            )
        }
    }

    /**
     * Keys per kind: progress by book hash, progress2 by record key, highlights and sessions by
     * uid, books by hash, and typography as one settings entry. An unknown kind yields an empty
     * map.
     */
    internal suspend fun syncSnapshot(kind: String, deviceId: String? = null): Map<String, JSONObject> =
        when (kind) {
            "progress" -> snapshotProgress().associate { it.hash to it.toJson() }
            "progress2" -> {
                // progress2 records carry the device id, so calling without one throws
                // IllegalArgumentException.
                requireNotNull(deviceId) { "缺少本机同步设备标识" }
                snapshotProgress(deviceId).associate { it.key to it.toJson() }
            }
            "highlight" -> snapshotHighlights().associate { it.uid to it.toJson() }
            "typography" -> mapOf("settings" to toJson(typography.load()))
            "book" -> snapshotBooks().associate { it.hash to it.toJson() }
            "session" -> db.readingSessionDao().all().map { it.toSync() }.associate { it.uid to it.toJson() }
            else -> emptyMap()
        }

    /**
     * Returns false for an unknown kind, a book that is missing or deleted locally, or progress2
     * without a device id. Returns true when the record was applied or was deliberately skipped.
     */
    internal suspend fun applyEntity(kind: String, value: JSONObject, localDeviceId: String? = null): Boolean {
        return when (kind) {
            "progress" -> {
                val p = SyncProgress.from(value)
                val book = db.bookDao().findByHash(p.hash) ?: return false
                if (book.deletedAt != null) return false
                // importLegacyProgress may still skip the record, yet the result is true because
                // the record was handled.
                importLegacyProgress(p.hash, p); true
            }
            "progress2" -> {
                val p = SyncProgress.from(value); val id = p.deviceId ?: return false
                val book = db.bookDao().findByHash(p.hash) ?: return false
                if (book.deletedAt != null) return false
                // 本机自己的进度不写入远端进度表。
                if (id != localDeviceId) db.remoteProgressDao().upsert(RemoteProgressEntity(
                    p.hash, id, p.deviceName, p.spine, p.offset, p.percent, p.updatedAt,
                    System.currentTimeMillis(),
                ))
                // Progress from this device is skipped above but still counts as applied.
                true
            }
            "highlight" -> {
                val h = SyncHighlight.from(value); val book = db.bookDao().findByHash(h.hash) ?: return false
                if (book.deletedAt != null) return false
                val now = System.currentTimeMillis(); val dao = db.highlightDao()
                val local = dao.findByUid(h.uid)
                // A positive number from the cloud is reserved for this book before the note row
                // is inserted or updated.
                if (h.number > 0) dao.reserveNumber(book.id, h.number)
                val target = ReaderTargets.configured(context)
                val queue = if (target != null) ReaderSyncQueue(context) else null
                if (local == null) {
                    // A tombstone for a note this device never had leaves nothing to insert and
                    // counts as applied.
                    if (h.deletedAt != null) return true
                    // The note is inserted unconfirmed; adoptNumber below applies the cloud's
                    // confirmation flag.
                    val localId = dao.insert(HighlightEntity(
                        bookId = book.id, uid = h.uid, number = h.number, numberConfirmed = false,
                        spineIndex = h.spine, startOffset = h.start, endOffset = h.end,
                        color = h.color, style = h.style, text = h.text, note = h.note,
                        chapterTitle = h.chapterTitle,
                        createdAt = h.createdAt, updatedAt = h.updatedAt, deletedAt = h.deletedAt,
                    ))
                    // Each highlight id that adoptNumber returns is queued for Reader sync when a
                    // target exists.
                    if (h.number > 0) dao.adoptNumber(localId, h.number, h.numberConfirmed).forEach {
                        if (target != null && queue != null) queue.enqueueHighlightInTransaction(target, it)
                    }
                    // 新插入的笔记同样排入 Reader 同步队列。
                    if (target != null && queue != null) queue.enqueueHighlightInTransaction(target, localId)
                    return true
                }
                // 只按内容是否变化决定更新与重新排队，不比较更新时间。
                val contentChanged = local.spineIndex != h.spine || local.startOffset != h.start ||
                    local.endOffset != h.end || local.color != h.color || local.style != h.style ||
                    local.text != h.text || local.note != h.note ||
                    local.chapterTitle != h.chapterTitle || local.deletedAt != h.deletedAt
                if (contentChanged) {
                    // updatedAt is forced upward: with local updatedAt 5000 and a clock at 4000,
                    // the row gets 5001.
                    dao.updateFromDavV2(
                        local.id, h.spine, h.start, h.end, h.color, h.style, h.text, h.note,
                        h.chapterTitle, h.deletedAt, maxOf(local.updatedAt + 1, now),
                    )
                }
                if (h.number > 0) dao.adoptNumber(local.id, h.number, h.numberConfirmed).forEach {
                    if (target != null && queue != null) queue.enqueueHighlightInTransaction(target, it)
                }
                // Without a reader target, no further queueing is possible.
                if (target == null) return true
                val partition = ReaderTargets.partition(db, target).first
                val sourceOwner = db.readerSyncDao().highlightOwner(ReaderWire.toUuid(h.uid))
                // The note is queued again only when its Reader owner belongs to the current
                // partition and its content really changed.
                if (sourceOwner?.partitionKey == partition && contentChanged && queue != null) {
                    queue.enqueueHighlightInTransaction(target, local.id)
                }
                true
            }
            "typography" -> {
                // fromJson throws IllegalArgumentException on invalid fields, so nothing is saved.
                // Otherwise screen stays local and the saved time is at least one more than the
                // previous local time.
                val remotePrefs = fromJson(value)
                typography.saveFromSync(remotePrefs.copy(screen = typography.load().screen), maxOf(typography.updatedAt() + 1, System.currentTimeMillis()))
                true
            }
            "book" -> {
                val b = SyncBook.from(value); val book = db.bookDao().findByHash(b.hash) ?: return false
                // Cloud live: any local tombstone is cleared and the info is updated below. Cloud
                // deleted and local live: a cascade delete, then return. Both deleted: return true
                // with no change.
                if (b.deletedAt == null) {
                    // 云端未删除：本机若已删除则撤销墓碑。
                    if (book.deletedAt != null) db.bookDao().clearTombstone(book.id, maxOf(book.updatedAt + 1, System.currentTimeMillis()))
                } else if (b.deletedAt != null && book.deletedAt == null) {
                        // The local deletion runs in this order: highlights are marked deleted,
                        // progress and remote progress rows are removed, the book is marked
                        // deleted, and then its files are removed from disk.
                        db.highlightDao().markDeletedForBook(book.id, System.currentTimeMillis())
                        db.progressDao().deleteForBook(book.id)
                        db.remoteProgressDao().deleteForHash(b.hash)
                        db.bookDao().markDeleted(book.id, maxOf(book.updatedAt + 1, System.currentTimeMillis()))
                        deleteLocalFiles(book)
                    return true
                } else if (b.deletedAt != null) return true
                val m = b.metadata
                // Unlike applyBookInfo, no timestamps are compared here. A live cloud record
                // always rewrites title, author and metadata, and the local time moves forward.
                db.bookDao().updateInfo(
                    book.id, b.title, b.author, if (m != null) m.publisher else book.publisher,
                    if (m != null) m.publishedDate else book.publishedDate,
                    if (m != null) m.identifier else book.identifier,
                    if (m != null) m.language else book.language,
                    if (m != null) m.description else book.description,
                    maxOf(book.updatedAt + 1, System.currentTimeMillis()),
                )
                true
            }
            "session" -> {
                val session = SyncSession.from(value); val local = db.readingSessionDao().findByUid(session.uid)
                // The existing row id is reused so upsert replaces the row. New sessions are
                // marked remote, and existing ones keep their flag.
                db.readingSessionDao().upsert(session.toEntity().copy(id = local?.id ?: 0, remote = local?.remote ?: true))
                true
            }
            else -> false
        }
    }

    /**
     * A book whose file is gone adds a warning. A null result from ContentHash.of leaves the book
     * without a hash and adds no warning.
     */
    internal suspend fun ensureHashes(warnings: MutableList<String>) = db.bookDao().booksWithoutHash().forEach { book ->
        val file = File(book.filePath)
        if (!file.isFile) warnings += "《${book.title}》的本地文件已丢失，无法参与同步"
        else ContentHash.of(file)?.let { db.bookDao().updateHash(book.id, it) }
    }

    /**
     * A session with updatedAt 0 reports its start time as the update time.
     */
    private fun ReadingSessionEntity.toSync() = SyncSession(
        uid, bookHash, bookTitle, startedAt, endedAt, durationMs, pagesTurned,
        chaptersVisited, highlightsAdded, startChapter, endChapter,
        if (updatedAt > 0) updatedAt else startedAt, startOffset, endOffset, startPage,
        endPage, totalPages, fontSize, fontFamily, lineHeight, theme,
        screen, marginH, marginV, device, charCount,
    )

    /**
     * id and remote keep their defaults here; applyEntity sets both from the existing row.
     */
    private fun SyncSession.toEntity() = ReadingSessionEntity(
        uid = uid, bookHash = hash, bookTitle = title, startedAt = startedAt,
        endedAt = endedAt, durationMs = durationMs, pagesTurned = pagesTurned,
        chaptersVisited = chaptersVisited, highlightsAdded = highlightsAdded,
        startChapter = startChapter, endChapter = endChapter, updatedAt = updatedAt,
        startOffset = startOffset, endOffset = endOffset, startPage = startPage,
        endPage = endPage, totalPages = totalPages, fontSize = fontSize,
        fontFamily = fontFamily, lineHeight = lineHeight, theme = theme,
        screen = screen, marginH = marginH,
        marginV = marginV, device = device, charCount = charCount,
    )

    /**
     * 排版设置以已应用的云端值为底，逐项写回本机值；本机整数值只是云端数值取整后的结果时保留云端原值。
     * 结果不含 screen。其他种类原样返回本机值。
     */
    @Throws(JSONException::class)
    internal fun preservingLocalProjection(kind: String, local: JSONObject, applied: JSONObject?): JSONObject {
        // Only typography is merged; every other kind, and typography with nothing applied yet,
        // returns the local object itself.
        if (kind != "typography" || applied == null) return local
        val ranges = mapOf("fontSize" to 8.0..80.0, "marginHorizontal" to 0.0..96.0,
            "marginVertical" to 0.0..96.0)
        // The string round trip gives a separate copy, so applied is not changed.
        val merged = JSONObject(applied.toString())
        for (field in local.keys()) {
            val number = (applied.opt(field) as? Number)?.toDouble()
            val range = ranges[field]
            if (range != null && number != null && number.isFinite() && number in range) {
                val localNumber = (local.opt(field) as? Number)?.toDouble()
                // Example: applied fontSize 17.5 and local 17 keeps 17.5, because 17.5.toInt() is
                // 17. A local value of 18 overwrites it.
                if (localNumber == number.toInt().toDouble()) continue
            }
            merged.put(field, local.opt(field))
        }
        // screen is removed so a device's screen choice is never part of the merged projection.
        merged.remove("screen")
        return merged
    }

    /** 解析云端排版设置；字段类型或取值范围无效时抛出 IllegalArgumentException。 */
    private fun fromJson(original: JSONObject): TypographyPrefs {
        // 在副本上校验，不改动传入的对象。
        val o = JSONObject(original.toString())
        // Fractional fields are replaced by their validated values. Any field that fails
        // validation rejects the whole object.
        DavCausality.typographyFloatRanges.forEach { (field, _) ->
            if (o.has(field)) o.put(field, DavCausality.validTypographyFloat(field, o.opt(field)) ?: throw IllegalArgumentException("排版字段无效：$field"))
        }
        // Integer fields must be finite numbers within range. Example: a fontSize of 90 or a
        // marginVertical given as a string throws.
        mapOf("fontSize" to 8.0..80.0, "marginHorizontal" to 0.0..96.0,
            "marginVertical" to 0.0..96.0).forEach { (field, range) ->
            if (o.has(field)) {
                val number = (o.opt(field) as? Number)?.toDouble()
                if (number == null || !number.isFinite() || number !in range) throw IllegalArgumentException("排版字段无效：$field")
            }
        }
        // Missing fields fall back to defaults, and optInt truncates, so a fontSize of 17.5 loads
        // as 17.
        val d = TypographyPrefs.DEFAULT
        return TypographyPrefs(
            fontFamily = o.optString("fontFamily", d.fontFamily), fontSize = o.optInt("fontSize", d.fontSize),
            lineHeight = o.optDouble("lineHeight", d.lineHeight.toDouble()).toFloat(),
            letterSpacing = o.optDouble("letterSpacing", d.letterSpacing.toDouble()).toFloat(),
            marginHorizontal = o.optInt("marginHorizontal", d.marginHorizontal),
            marginVertical = o.optInt("marginVertical", d.marginVertical),
            paragraphSpacing = o.optDouble("paragraphSpacing", d.paragraphSpacing.toDouble()).toFloat(),
            indent = o.optDouble("indent", d.indent.toDouble()).toFloat(), justify = o.optBoolean("justify", d.justify),
            bold = o.optBoolean("bold", d.bold), theme = o.optString("theme", d.theme),
            screen = o.optString("screen", d.screen), turn = o.optString("turn", d.turn),
            eye = o.optBoolean("eye", d.eye),
            autoReadSpeed = o.optDouble("autoReadSpeed", d.autoReadSpeed.toDouble()).toFloat(),
        )
    }

    /**
     * screen is not written, so typography snapshots and published settings carry no screen value.
     */
    private fun toJson(p: TypographyPrefs) = JSONObject().apply {
        put("fontFamily", p.fontFamily); put("fontSize", p.fontSize); put("lineHeight", p.lineHeight)
        put("letterSpacing", p.letterSpacing); put("marginHorizontal", p.marginHorizontal)
        put("marginVertical", p.marginVertical); put("paragraphSpacing", p.paragraphSpacing)
        put("indent", p.indent); put("justify", p.justify); put("bold", p.bold); put("theme", p.theme)
        put("turn", p.turn); put("eye", p.eye)
        put("autoReadSpeed", p.autoReadSpeed)
    }

    companion object {
        /**
         * Held in the companion object, so every SyncEngine instance in the process shares one
         * lock.
         */
        private val singleFlight = Mutex()
        /**
         * Only a snapshot: the lock can be taken or released right after this returns.
         */
        fun isBusy(): Boolean = singleFlight.isLocked
        /** Runs [block] under the same lock as [sync], so a resolution never races a sync run. */
        internal suspend fun <T> exclusive(block: suspend () -> T): T = singleFlight.withLock { block() }
    }
}
