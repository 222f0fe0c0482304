/*
 * Records one reading session for a single book. start inserts a session row, and when a reader
 * sync target and a content hash are both available it also writes a first sync segment in the
 * same transaction. The on* callbacks only change volatile counters and the position in memory.
 * flush and finish copy those values into the row and the current segment inside a Room
 * transaction. start, flush and finish run on the IO dispatcher under one mutex, so they never
 * interleave. The snapshot code replaces a segment when the sync target changes and splits it at
 * day boundaries, queuing each written segment before asking ReaderSyncScheduler to run.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.os.Build
import androidx.room.withTransaction
import com.zentano.shuhe.ShuheApp
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ReaderSegmentEntity
import com.zentano.shuhe.data.db.ReadingSessionDao
import com.zentano.shuhe.data.db.ReadingSessionEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.TypographyPrefs
import java.io.File
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Records the current reading session into [com.zentano.shuhe.data.db.ReadingSessionEntity].
 *
 * Lifecycle: [start] opens the session.
 * [onPageTurn]/[onChapterChange]/[onHighlightAdded] update counters in memory.
 * [flush] writes the snapshot to Room, at most once per [FLUSH_INTERVAL_MS]
 * unless forced.
 * [finish] writes one final snapshot with endedAt set; subsequent
 * calls are no-ops.
 */
class ReadingSessionRecorder(
    private val context: Context,
    internal val book: BookEntity,
) {
    /**
     * The database is looked up through ShuheDatabase.get on every access, and dao goes through
     * this getter each time as well.
     */
    internal val db: ShuheDatabase
        get() = ShuheDatabase.get(context)
    internal val dao: ReadingSessionDao
        get() = db.readingSessionDao()

    /**
     * Holds the row id returned by insert. A value of 0 means no session is running: isRunning
     * tests it, and both finish and a failed start reset it to 0.
     */
    private var sessionId: Long = 0L
    private var startedAt: Long = 0L
    /**
     * This value and wallAnchor are the elapsed-clock and wall-clock readings taken at start.
     * writeSnapshot computes each timestamp as wallAnchor plus elapsed time since start, so a
     * wall-clock change after start does not move them. For example, wallAnchor 1_000_000,
     * startedElapsed 500 and elapsed 2_500 give 1_002_000.
     */
    private var startedElapsed: Long = 0L
    private var wallAnchor: Long = 0L
    private var startChapter: Int = 0
    /**
     * The callbacks write these counters and the position without taking the mutex. writeSnapshot
     * reads them under the lock.
     */
    @Volatile private var endChapter: Int = 0
    @Volatile private var pagesTurned: Int = 0
    @Volatile private var chaptersVisited: Int = 0
    @Volatile private var highlightsAdded: Int = 0
    /**
     * Placeholder position; start overwrites it.
     */
    @Volatile private var latestPosition: SessionPosition = SessionPosition(0, 0, 1, 1)
    /**
     * Measured on the elapsed clock, not the wall clock, and compared with clock.elapsedMs in
     * flush.
     */
    private var lastFlushedAt: Long = 0L
    internal val readerQueue = ReaderSyncQueue(context)
    /**
     * The segment currently being extended. It is null when no target is configured, after start
     * without a hash, after the segment is retired, or after finish.
     */
    private var segment: ReaderSegmentEntity? = null
    /**
     * These bases are the counter values at the moment the current segment began, and a segment's
     * counts are the counter minus its base. For example, pagesTurned 40 with a base of 25 writes
     * 15 pages to the segment.
     */
    private var segmentPageBase: Int = 0
    private var segmentChapterBase: Int = 0
    private var segmentHighlightBase: Int = 0

    /**
     * Serializes [start]/[flush]/[finish], which each cross a suspension
     * point (Room) and may be invoked concurrently.
     */
    private val guard = Mutex()

    /**
     * Supplies the wall time, elapsed time and zone. All session timestamps come from this clock.
     */
    internal var clock: ReaderClock = DeviceReaderClock
    /**
     * Copied from the clock at start. Local dates, UTC offsets and day boundaries then use that
     * zone for the whole session.
     */
    private var zone = TimeZone.getDefault()

    val isRunning: Boolean get() = sessionId != 0L

    suspend fun start(
        chapterIndex: Int,
        position: SessionPosition,
        prefs: TypographyPrefs,
    ) = withContext(Dispatchers.IO) { guard.withLock {
        // Let the app finish recovering earlier reader state first.
        (context.applicationContext as? ShuheApp)?.awaitReaderRecovery()
        // A second start while a session is running returns early, so the counters and segment are
        // not reset.
        if (isRunning) return@withLock

        val now = clock.wallMs()
        val elapsed = clock.elapsedMs()
        // A null target means only the local session row is written: no segment, no queued book
        // and no scheduler request.
        val readerTarget = ReaderTargets.configured(context)
        // When the stored hash is missing, it is computed from the file. It may still be null,
        // which also skips the sync work.
        val contentHash = book.contentHash ?: ContentHash.of(File(book.filePath))
        // The cover is encoded before the transaction opens, and only when a segment will be
        // queued.
        val coverContent = if (readerTarget != null && contentHash != null) {
            ReaderCover.encode(book.coverPath)
        } else {
            null
        }
        // All counters, bases and the segment are reset before the insert, so nothing carries over
        // from an earlier session.
        startedAt = now
        pagesTurned = 0
        chaptersVisited = 0
        highlightsAdded = 0
        segmentPageBase = 0
        segmentChapterBase = 0
        segmentHighlightBase = 0
        segment = null
        startedElapsed = elapsed
        wallAnchor = now
        zone = clock.zone()
        startChapter = chapterIndex
        endChapter = chapterIndex
        // The position's chapter is replaced with chapterIndex, so segment start and end spines
        // agree with startChapter.
        latestPosition = position.copy(chapter = chapterIndex)
        // The session row, the book upsert and the first segment commit as
        // one transaction.
        try { db.withTransaction {
            // sessionId is set inside the transaction. If any later step throws, the catch below
            // puts it back to 0, so isRunning stays false and the rolled-back row is never
            // refreshed.
            sessionId = dao.insert(
                ReadingSessionEntity(
                    bookHash = contentHash,
                    bookTitle = book.title,
                    startedAt = now,
                    endedAt = 0L,
                    durationMs = 0L,
                    pagesTurned = 0,
                    chaptersVisited = 0,
                    highlightsAdded = 0,
                    startChapter = chapterIndex,
                    endChapter = chapterIndex,
                    updatedAt = now,
                    startOffset = position.offset,
                    startPage = position.page,
                    totalPages = position.totalPages,
                    fontSize = prefs.fontSize,
                    fontFamily = prefs.fontFamily,
                    lineHeight = prefs.lineHeight,
                    theme = prefs.theme,
                    screen = prefs.screen,
                    marginH = prefs.marginHorizontal,
                    marginV = prefs.marginVertical,
                    device = Build.MODEL?.takeIf { it.isNotBlank() },
                    charCount = book.charCount,
                ),
            )
            // Leaving here still commits the session row, and segment stays null.
            if (readerTarget == null || contentHash == null) return@withTransaction
            val bookVersion = book.copy(contentHash = contentHash)
            // A hash computed above is saved to the book row in the same transaction.
            if (book.contentHash == null) db.bookDao().updateHash(book.id, contentHash)
            readerQueue.enqueueBookInTransaction(readerTarget, bookVersion, now, coverContent)
            val segmentPartitions = ReaderTargets.partition(db, readerTarget)
            // The segment's uid is generated on the client. Each segment created later in
            // writeSnapshot gets its own fresh uid.
            val clientUid = UUID.randomUUID().toString()
            // The first segment starts with zero counts and revision 1, and its start and end
            // positions are the same.
            val firstSegment = ReaderSegmentEntity(
                uid = clientUid,
                sessionId = sessionId,
                partitionKey = segmentPartitions.first,
                endpoint = readerTarget.endpoint,
                tokenFingerprint = readerTarget.fingerprint,
                accountUid = segmentPartitions.second,
                fileSha256 = contentHash,
                startedAtMs = now,
                observedAtMs = now,
                endedAtMs = null,
                durationMs = 0,
                localDate = ReaderTime.localDate(now, zone),
                timezone = zone.id,
                utcOffsetMinutes = ReaderTime.offsetMinutes(now, zone),
                pagesTurned = 0,
                chaptersVisited = 0,
                highlightsAdded = 0,
                startSpine = chapterIndex,
                startOffset = position.offset,
                endSpine = chapterIndex,
                endOffset = position.offset,
                startPage = position.page,
                endPage = position.page,
                totalPages = position.totalPages,
                revision = 1L,
                deviceUid = readerTarget.deviceUid,
                configurationEpoch = readerTarget.configurationEpoch,
            )
            db.readerSyncDao().putSegment(firstSegment)
            // It is queued with immediate = false. Only finishing writes and closed day pieces are
            // queued with immediate set.
            readerQueue.enqueueReadingInTransaction(firstSegment, immediate = false)
            segment = firstSegment
        } } catch (e: Throwable) {
            sessionId = 0L
            throw e
        }
        // Setting this to the start time makes the first non-forced flush wait a full
        // FLUSH_INTERVAL_MS.
        lastFlushedAt = elapsed
        // Runs only after the transaction has committed, and only when a target exists.
        if (readerTarget != null) ReaderSyncScheduler.request(context)
    } }

    /**
     * Only stored in memory. It is written at the next flush or finish.
     */
    fun onPosition(position: SessionPosition) {
        latestPosition = position
    }

    fun onPageTurn() { pagesTurned += 1 }
    /**
     * Counts changes of chapter, not distinct chapters. Going 3 → 4 → 3 adds 2, and repeating the
     * current index adds nothing.
     */
    fun onChapterChange(index: Int) {
        if (index != endChapter) {
            chaptersVisited += 1
            endChapter = index
        }
    }
    fun onHighlightAdded() { highlightsAdded += 1 }

    /**
     * Writes the in-memory counters to the DB, unless the last write is
     * younger than [FLUSH_INTERVAL_MS] and [force] is not set.
     */
    suspend fun flush(force: Boolean = false) = withContext(Dispatchers.IO) { guard.withLock {
        // With no running session this does nothing, including when force is set.
        if (!isRunning) return@withLock
        val now = clock.elapsedMs()
        // Example: with lastFlushedAt at 10_000 and now at 35_000, the 25_000 gap is under 30_000,
        // so the write is skipped unless force is set.
        if (!force && now - lastFlushedAt < FLUSH_INTERVAL_MS) return@withLock
        // lastFlushedAt advances only if the write returns. A throwing write leaves the old value,
        // so the next flush tries again.
        writeSnapshot(finished = false)
        lastFlushedAt = now
    } }

    /** Writes the final snapshot and ends the session. Idempotent. */
    suspend fun finish() = withContext(Dispatchers.IO) { guard.withLock {
        if (!isRunning) return@withLock
        writeSnapshot(finished = true)
        // The session is cleared only after the final write succeeds. If writeSnapshot throws,
        // isRunning stays true and finish can be called again.
        sessionId = 0L
        segment = null
    } }

    private suspend fun writeSnapshot(finished: Boolean) {
        // The same nowElapsed sets both endedAt and durationMs, so they agree.
        val nowElapsed = clock.elapsedMs()
        // Counters and position are read once, so the written values and the bases agree.
        val pagesTurned = this.pagesTurned
        val chaptersVisited = this.chaptersVisited
        val highlightsAdded = this.highlightsAdded
        val endChapter = this.endChapter
        val latestPosition = this.latestPosition
        // This wall time is derived from the start anchors; clock.wallMs is not read again.
        val now = wallAnchor + (nowElapsed - startedElapsed).coerceAtLeast(0L)
        db.withTransaction {
            // endedAt and durationMs stay 0 until the finishing write.
            dao.refresh(
                id = sessionId,
                endedAt = if (finished) now else 0L,
                durationMs = if (finished) (nowElapsed - startedElapsed).coerceAtLeast(0L) else 0L,
                pagesTurned = pagesTurned,
                chaptersVisited = chaptersVisited,
                highlights = highlightsAdded,
                endChapter = endChapter,
                endOffset = latestPosition.offset,
                endPage = latestPosition.page,
                pageTotal = latestPosition.totalPages,
                observedAtEpoch = now,
            )
            var activeSegment = segment
            activeSegment?.let {
                // The stored row, when present, replaces the in-memory copy. Its revision and
                // other fields are then the base for this write.
                activeSegment = db.readerSyncDao().segment(it.uid) ?: it
            }
            // The target is read again on every snapshot, so configuration changes during a
            // session take effect here.
            val target = ReaderTargets.configured(context)
            val partitions = target?.let { ReaderTargets.partition(db, it) }
            val liveSegment = activeSegment
            // The live segment is retired if the target is gone, if the partition, endpoint, token
            // fingerprint or device differs, or if authentication changed after the segment's
            // configurationEpoch.
            if (
                liveSegment != null &&
                (
                    target == null ||
                        liveSegment.partitionKey != partitions?.first ||
                        liveSegment.endpoint != target.endpoint ||
                        liveSegment.tokenFingerprint != target.fingerprint ||
                        liveSegment.deviceUid != target.deviceUid ||
                        NoteStore(context).lastAuthChangeEpoch > liveSegment.configurationEpoch
                    )
            ) {
                // Only this device's own segment is closed out; any other is just dropped.
                if (liveSegment.deviceUid == NoteStore(context).deviceUid()) {
                    // A retired segment is closed at its last observed time, not at now, and its
                    // revision is raised by one.
                    val reset = liveSegment.copy(
                        endedAtMs = liveSegment.observedAtMs,
                        revision = liveSegment.revision + 1,
                    )
                    db.readerSyncDao().putSegment(reset)
                    readerQueue.enqueueReadingInTransaction(reset, true)
                }
                activeSegment = null
                segment = null
            }
            // A replacement is created only when a target exists and the book row is still
            // present, not deleted, and has a hash. It starts at latestPosition with zero counts.
            if (activeSegment == null && target != null && partitions != null) {
                val availableBook = db.bookDao().findById(book.id)
                    ?.takeIf { it.deletedAt == null && it.contentHash != null }
                if (availableBook != null) {
                    activeSegment = ReaderSegmentEntity(
                        uid = UUID.randomUUID().toString(),
                        sessionId = sessionId,
                        partitionKey = partitions.first,
                        endpoint = target.endpoint,
                        tokenFingerprint = target.fingerprint,
                        accountUid = partitions.second,
                        fileSha256 = availableBook.contentHash!!,
                        startedAtMs = now,
                        observedAtMs = now,
                        endedAtMs = null,
                        durationMs = 0,
                        localDate = ReaderTime.localDate(now, zone),
                        timezone = zone.id,
                        utcOffsetMinutes = ReaderTime.offsetMinutes(now, zone),
                        pagesTurned = 0,
                        chaptersVisited = 0,
                        highlightsAdded = 0,
                        startSpine = latestPosition.chapter,
                        startOffset = latestPosition.offset,
                        endSpine = latestPosition.chapter,
                        endOffset = latestPosition.offset,
                        startPage = latestPosition.page,
                        endPage = latestPosition.page,
                        totalPages = latestPosition.totalPages,
                        revision = 1,
                        deviceUid = target.deviceUid,
                        configurationEpoch = target.configurationEpoch,
                    )
                    // The book is queued again for the new target, without cover content.
                    readerQueue.enqueueBookInTransaction(target, availableBook, now, null)
                    // Moving the bases to the current counters means activity recorded under the
                    // old segment is not counted again in the new one.
                    segmentPageBase = pagesTurned
                    segmentChapterBase = chaptersVisited
                    segmentHighlightBase = highlightsAdded
                }
            }
            // With no segment, only the session row is updated in this transaction.
            var current = activeSegment ?: return@withTransaction
            // Split the segment at every day boundary it has crossed.
            val boundaries = ReaderTime.boundaries(current.observedAtMs, now, zone)
                .filterNot { finished && it >= now }
            // Each boundary closes the current piece and starts a new one. When finishing, a
            // boundary at or after now is dropped, so no empty piece is opened after the final
            // one.
            for (boundary in boundaries) {
                // A closed piece takes every count since its base and the latest position as its
                // end, even though the boundary is earlier than now.
                val closed = current.copy(
                    endedAtMs = boundary,
                    observedAtMs = boundary,
                    durationMs = (boundary - current.startedAtMs).coerceAtLeast(0L),
                    pagesTurned = (pagesTurned - segmentPageBase).coerceAtLeast(0),
                    chaptersVisited = (chaptersVisited - segmentChapterBase).coerceAtLeast(0),
                    highlightsAdded = (highlightsAdded - segmentHighlightBase).coerceAtLeast(0),
                    endSpine = latestPosition.chapter,
                    endOffset = latestPosition.offset,
                    endPage = latestPosition.page,
                    totalPages = latestPosition.totalPages,
                    revision = current.revision + 1,
                )
                db.readerSyncDao().putSegment(closed)
                readerQueue.enqueueReadingInTransaction(closed, immediate = true)
                // The bases move forward, so the next piece starts counting from zero.
                segmentPageBase = pagesTurned
                segmentChapterBase = chaptersVisited
                segmentHighlightBase = highlightsAdded
                // The next piece continues from the boundary with a fresh uid and revision 1. Its
                // local date and offset are recomputed for the boundary; the timezone is copied.
                current = closed.copy(
                    uid = java.util.UUID.randomUUID().toString(),
                    startedAtMs = boundary,
                    observedAtMs = boundary,
                    endedAtMs = null,
                    durationMs = 0,
                    localDate = ReaderTime.localDate(boundary, zone),
                    utcOffsetMinutes = ReaderTime.offsetMinutes(boundary, zone),
                    pagesTurned = 0,
                    chaptersVisited = 0,
                    highlightsAdded = 0,
                    startSpine = latestPosition.chapter,
                    startOffset = latestPosition.offset,
                    startPage = latestPosition.page,
                    revision = 1,
                )
            }
            // The surviving piece is written with now as its observed time. endedAtMs is set only
            // when finishing.
            val updated = current.copy(
                endedAtMs = if (finished) now else null,
                observedAtMs = now,
                durationMs = (now - current.startedAtMs).coerceAtLeast(0L),
                pagesTurned = (pagesTurned - segmentPageBase).coerceAtLeast(0),
                chaptersVisited = (chaptersVisited - segmentChapterBase).coerceAtLeast(0),
                highlightsAdded = (highlightsAdded - segmentHighlightBase).coerceAtLeast(0),
                endSpine = latestPosition.chapter,
                endOffset = latestPosition.offset,
                endPage = latestPosition.page,
                totalPages = latestPosition.totalPages,
                revision = current.revision + 1,
            )
            db.readerSyncDao().putSegment(updated)
            // Finishing writes are queued as immediate; periodic flushes are not.
            readerQueue.enqueueReadingInTransaction(updated, immediate = finished)
            // The in-memory segment becomes this written copy, so the next snapshot builds on it.
            segment = updated
        }
        // Checked after the transaction. Without a segment, the scheduler is not asked to run.
        if (segment != null) ReaderSyncScheduler.request(context)
    }

    private companion object {
        /**
         * Thirty seconds on the elapsed clock between non-forced flushes.
         */
        const val FLUSH_INTERVAL_MS = 30_000L
    }
}
