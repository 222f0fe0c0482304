/*
 * ReaderViewModel loads a book record, opens its format source on the IO dispatcher and restores
 * the saved chapter and offset, clamped to the spine. It then hands out chapter HTML, position
 * conversions (chapter offset to percent or ppm, percent to chapter offset) and internal link
 * targets, all taken from that source. Each highlight change goes through HighlightUndo.change,
 * which returns an undo token kept in lastHighlightUndo, and a sync is requested only when a
 * reader target is configured. Progress saves are checked up front, then written on viewModelScope
 * under a mutex, and a sequence number lets a newer user movement cancel older queued saves. open
 * must succeed first, because book and source stay null until it does, and onCleared closes the
 * source.
 */
package com.zentano.shuhe.ui.reader

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.TocEntry
import com.zentano.shuhe.format.BookIndexStore
import com.zentano.shuhe.format.BookSource
import com.zentano.shuhe.format.BookSourceFactory
import com.zentano.shuhe.format.InternalLink
import com.zentano.shuhe.format.TocDetector
import com.zentano.shuhe.sync.HighlightUndo
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.ReaderProgressSync
import com.zentano.shuhe.sync.ReaderProgressWire
import com.zentano.shuhe.sync.ReaderSyncQueue
import com.zentano.shuhe.sync.ReaderSyncScheduler
import com.zentano.shuhe.sync.ReaderTargets
import com.zentano.shuhe.ui.highlight.HighlightOverlap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * 阅读器的"数据 + 定位"内核，不感知 WebView。
 *
 * - 章节文本 / 全书百分比 / 内部链接解析 全部委托 [source]（[BookSource]）；
 * - 高亮 / 进度一律用"章节内相对字符偏移"，和格式无关。
 */
class ReaderViewModel(app: Application) : AndroidViewModel(app) {

    val db = ShuheDatabase.get(app)
    private val readerQueue = ReaderSyncQueue(app)
    private val indexStore = BookIndexStore(app)
    /**
     * Each user-movement save takes the next value here, and a queued save whose value is no
     * longer the current one returns without writing.
     */
    private val progressSaveSequence = AtomicLong()
    /**
     * Held for a whole save so the sequence check, the transaction and the last-opened publish of
     * two saves never interleave.
     */
    private val progressSaveMutex = Mutex()

    var book: BookEntity? = null
        private set
    val title: String get() = book?.title.orEmpty()

    /**
     * A record with another id is ignored, so a late update for a previously opened book cannot
     * replace the current one.
     */
    fun updateBookInfo(updated: BookEntity) {
        if (book?.id == updated.id) {
            book = updated
        }
    }

    /** 渲染侧章节文档：HTML 与是否为目录章节。 */
    data class ChapterDocument(val html: String, val toc: Boolean)

    /** 当前打开书籍的格式源，未打开时为空。 */
    var source: BookSource? = null
        private set

    /**
     * Is 0 when no source is open, so callers clamp the upper bound with coerceAtLeast(0).
     */
    val spineCount: Int get() = source?.spineCount ?: 0
    val toc: List<TocEntry> get() = source?.toc.orEmpty()

    internal var lastHighlightUndo: HighlightUndo.Token? = null
        private set

    internal suspend fun undoHighlight(token: HighlightUndo.Token): Boolean =
        HighlightUndo.undo(getApplication<Application>(), db, token)

    // 内部链接 / 恢复进度统一用"章节内相对字符偏移"表达。
    var chapterIndex: Int = 0
    /**
     * Set by open and reloadProgress and read back once through consumePendingOffset.
     */
    private var pendingOffset: Int = 0

    /**
     * runCatching turns every failure into Result.failure, including a missing book record and an
     * error from BookSourceFactory.open.
     */
    suspend fun open(bookId: Long): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val b = db.bookDao().findById(bookId) ?: error("书籍记录不存在")
            book = b
            source = BookSourceFactory.open(b, indexStore)

            // 恢复已保存的阅读位置，并限制在有效章节范围内。
            val saved = db.progressDao().find(bookId)
            if (saved != null) {
                // With 10 chapters a saved spineIndex of 12 becomes 9, and with no chapters the
                // range is 0..0. Without a saved row, chapterIndex and pendingOffset keep their
                // earlier values.
                chapterIndex = saved.spineIndex.coerceIn(0, (spineCount - 1).coerceAtLeast(0))
                pendingOffset = saved.charOffset.coerceAtLeast(0)
            }

            // 进入阅读页刷新最后打开时间。
            val recentOpenedAt = db.withTransaction {
                // The record is looked up again inside the transaction, so a book deleted in the
                // meantime is not touched and the null result skips the publish.
                if (db.bookDao().findById(bookId) == null) return@withTransaction null
                val openedAt = System.currentTimeMillis()
                db.bookDao().touch(bookId, openedAt)
                openedAt
            }
            recentOpenedAt?.let { openedAt -> publishLastOpened(b, openedAt) }
            // The book-opened sync event (a no-op without a configured reader target).
            readerQueue.bookOpened(b)
        }
    }

    private fun publishLastOpened(opened: BookEntity, openedAt: Long) {
        // The copy is made on the main thread and only for the same id and content hash. maxOf
        // keeps the newer time, so a late publish never moves lastOpenedAt back.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            val current = book ?: return@launch
            if (current.id == opened.id && current.contentHash == opened.contentHash) {
                book = current.copy(lastOpenedAt = maxOf(current.lastOpenedAt, openedAt))
            }
        }
    }

    /**
     * Reads and resets in one call, so a second call returns 0 until a new position is restored.
     */
    fun consumePendingOffset(): Int { val o = pendingOffset; pendingOffset = 0; return o }

    /** 读取章节 HTML，并由 [TocDetector] 判断是否为目录章节。 */
    suspend fun chapterDocument(index: Int): ChapterDocument =
        withContext(Dispatchers.IO) {
            // With no source the empty string still goes through TocDetector.
            val html = source?.chapterHtml(index).orEmpty()
            ChapterDocument(html, TocDetector.isTocChapter(html))
        }

    fun chapterTitle(index: Int): String? = source?.chapterTitle(index)

    /** Book-wide position in ppm for ReadingResume.beforeOpen; null when [spine] names no chapter. */
    fun positionPpm(spine: Int, offset: Int): Int? {
        val s = source ?: return null
        if (spine !in 0 until s.spineCount) return null
        // The book-wide index is the count before the chapter plus the offset, measured against
        // totalCharCount.
        return ReaderProgressWire.ppm(s.charCountBefore(spine).toLong(), offset, s.totalCharCount.toLong())
    }

    /** 章节 HTML 所在目录前缀，无来源时为空串。 */
    fun chapterBasePath(index: Int): String = source?.chapterBasePath(index).orEmpty()

    /** 章节内相对字符偏移 -> 全书百分比。 */
    fun percentAt(chapter: Int, offset: Int): Float =
        source?.percentAt(chapter, offset) ?: 0f

    /** 内部链接解析，委托给 [BookSource.resolveHref]；未打开书时返回 null。 */
    fun resolveHref(href: String, fromChapter: Int): InternalLink? {
        val s = source ?: return null
        return s.resolveHref(href, fromChapter)
    }

    /**
     * 全书百分比 -> 章节定位：二分查找起始字符数不超过目标的最后一章，
     * 返回（章节号, 章内偏移）。
     */
    fun locateByPercent(percent: Float): Pair<Int, Int> {
        // Example with charCountBefore 0, 100, 250 and a total of 400 at percent 0.5: target is
        // 200, mid 1 gives 100 ≤ 200 so lo becomes 1, mid 2 gives 250 > 200 so hi becomes 1, and
        // the result is chapter 1 at offset 100.
        val s = source ?: return 0 to 0
        val total = s.spineCount
        if (total == 0) return 0 to 0
        val target = (percent.coerceIn(0f, 1f) * s.totalCharCount).toInt()
        var lo = 0
        var hi = total - 1
        while (lo < hi) {
            // Rounding mid up lets lo = mid always shrink the range, so the loop ends.
            val mid = (lo + hi + 1) / 2
            if (s.charCountBefore(mid) <= target) lo = mid else hi = mid - 1
        }
        return lo to (target - s.charCountBefore(lo)).coerceAtLeast(0)
    }

    suspend fun highlightsFor(chapter: Int): List<HighlightEntity> =
        withContext(Dispatchers.IO) {
            // With no book open the result is an empty list rather than an error.
            val b = book ?: return@withContext emptyList()
            db.highlightDao().forChapter(b.id, chapter)
        }

    /** 观察整本书的高亮变化。 */
    fun observeHighlights(): Flow<List<HighlightEntity>> =
        db.highlightDao().observeForBook(book?.id ?: -1L)

    /**
     * 等待写入提交后返回新高亮 id。
     * [page]/[pageTotal]/[fontSize]/[theme] 是本次高亮发生时的视口上下文，可为空。
     */
    suspend fun addHighlight(
        chapter: Int,
        start: Int,
        end: Int,
        color: String,
        style: String,
        text: String,
        page: Int? = null,
        pageTotal: Int? = null,
        fontSize: Int? = null,
        theme: String? = null,
    ): Long =
        withContext(Dispatchers.IO) {
            // Throws when no book is open. The ViewModel does not check this in advance.
            val b = book ?: error("书籍未打开")
            val context = getApplication<Application>()
            // 仅在配置了阅读同步时，写入后请求同步。
            val target = ReaderTargets.configured(context)
            val result = HighlightUndo.change(context, db) {
                // The whole book's highlights are read inside the change block, and
                // requireAvailable rejects a range that clashes with them before anything is
                // inserted.
                val snapshot = db.highlightDao().forBook(b.id)
                // 创建前检查与已有高亮的字符区间是否冲突。
                HighlightOverlap.requireAvailable(
                    snapshot,
                    chapter,
                    start,
                    end,
                )
                val record = HighlightEntity(
                    bookId = b.id,
                    spineIndex = chapter,
                    startOffset = start,
                    endOffset = end,
                    color = color,
                    style = style,
                    text = text,
                    note = null,
                    chapterTitle = source?.chapterTitle(chapter),
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis(),
                    page = page,
                    pageTotal = pageTotal,
                    fontSize = fontSize,
                    theme = theme,
                )
                db.highlightDao().insert(record)
            }
            // Each change replaces the token, so the field always refers to the most recent change
            // only.
            lastHighlightUndo = result.token
            if (target != null) ReaderSyncScheduler.request(context)
            result.id
        }

    suspend fun updateColorAndStyle(id: Long, color: String, style: String) =
        withContext(Dispatchers.IO) {
            val context = getApplication<Application>()
            val target = ReaderTargets.configured(context)
            // The id goes to HighlightUndo.change along with the update, and the update block
            // returns that same id.
            val result = HighlightUndo.change(context, db, id) {
                db.highlightDao().updateColorAndStyle(id, color, style, System.currentTimeMillis())
                id
            }
            lastHighlightUndo = result.token
            if (target != null) ReaderSyncScheduler.request(context)
            Unit
        }

    suspend fun deleteHighlight(id: Long) =
        withContext(Dispatchers.IO) {
            val context = getApplication<Application>()
            val target = ReaderTargets.configured(context)
            val result = HighlightUndo.change(context, db, id) {
                // The row is marked deleted with the current time through markDeleted.
                db.highlightDao().markDeleted(id, System.currentTimeMillis())
                id
            }
            lastHighlightUndo = result.token
            if (target != null) ReaderSyncScheduler.request(context)
            Unit
        }

    /**
     * Loads every highlight of the book and filters by id, so the result is null for an unknown id
     * or when no book is open.
     */
    suspend fun findHighlight(id: Long) =
        withContext(Dispatchers.IO) { db.highlightDao().forBook(book?.id ?: -1L).firstOrNull { it.id == id } }

    /**
     * A missing progress row resets the position to chapter 0, offset 0.
     */
    suspend fun reloadProgress() = withContext(Dispatchers.IO) {
        val b = book ?: return@withContext
        db.progressDao().find(b.id)?.let {
            // Clamped as open does: a remote or undone position may name a chapter past the end.
            chapterIndex = it.spineIndex.coerceIn(0, (spineCount - 1).coerceAtLeast(0))
            pendingOffset = it.charOffset.coerceAtLeast(0)
        } ?: run { chapterIndex = 0; pendingOffset = 0 }
    }

    fun saveProgress(
        chapter: Int,
        offset: Int,
        userMovement: Boolean = true,
        chapterPage: Int? = null,
        chapterTotalPages: Int? = null,
    ) {
        val b = book ?: return
        val source = this.source ?: return
        // The checks run on the caller's thread before anything is launched, so an invalid
        // position never reaches the queue.
        if (chapter !in 0 until source.spineCount || offset < 0) return
        val boundary = if (chapter + 1 < source.spineCount) {
            source.charCountBefore(chapter + 1)
        } else {
            source.totalCharCount
        }
        // Example: with counts of 1000 before chapter 3 and 1200 before chapter 4, the length is
        // 200, so offset 200 is accepted and 201 returns. The last chapter measures up to
        // totalCharCount.
        val chapterLength = boundary - source.charCountBefore(chapter)
        if (offset > chapterLength) return
        val percent = percentAt(chapter, offset)
        // 全书千分位进度，随进度一起进入同步队列。
        val basisPpm = ReaderProgressWire.ppm(
            source.charCountBefore(chapter).toLong(), offset, source.totalCharCount.toLong()
        )
        // 用户移动时递增序号，使更早排队、尚未写入的保存失效。
        val movementToken = if (userMovement) progressSaveSequence.incrementAndGet() else null
        // 已配置的阅读同步目标，可能为空。
        val target = ReaderTargets.configured(getApplication<Application>())
        // 写入设备标识：优先用同步目标的设备 ID，否则用本机 ID。
        val writerDeviceId = target?.deviceUid ?: NoteStore(getApplication()).deviceUid()
        viewModelScope.launch(Dispatchers.IO) {
            // 串行保存，并在进入互斥区后复核序号，迟到的旧保存不会覆盖新位置。
            progressSaveMutex.lock()
            try {
            // This return still releases the mutex in finally but skips the sync request below.
            if (movementToken != null && movementToken != progressSaveSequence.get()) return@launch
            val recentOpenedAt: Long? = db.withTransaction {
                // 书籍内容已被替换时不写入进度。
                if (db.bookDao().findById(b.id)?.contentHash != b.contentHash) {
                    return@withTransaction null
                }
                val current = db.progressDao().find(b.id)
                // The page pair is kept only when both values are present and 1 ≤ page ≤ total.
                // For example, page 5 of 3 stores both as null.
                val chapterPageValid =
                    chapterPage != null && chapterTotalPages != null && chapterPage >= 1 && chapterPage <= chapterTotalPages
                val resolvedChapterPage = if (chapterPageValid) {
                    chapterPage
                } else {
                    null
                }
                val resolvedChapterTotal = if (chapterPageValid) {
                    chapterTotalPages
                } else {
                    null
                }
                val matchesLibraryPosition =
                    current != null &&
                            current.spineIndex == chapter &&
                            current.charOffset == offset
                // An unchanged position refreshes only the page fields, whether or not the user
                // moved. A non-user save to a different position writes nothing, and in both cases
                // the null result skips the publish.
                if (!userMovement || matchesLibraryPosition) {
                    // 位置未变时只更新页码状态；非用户移动且位置不同时不写入。
                    if (matchesLibraryPosition && current != null) {
                        db.progressDao().upsert(
                            current.copy(
                                chapterPage = resolvedChapterPage,
                                chapterTotalPages = resolvedChapterTotal,
                            ),
                        )
                    }
                    return@withTransaction null
                }

                val targetId = target?.let {
                    // Only the first element of the partition pair is used, as part of the source
                    // key.
                    ReaderTargets.partition(db, it).first
                }
                val updatedAt = System.currentTimeMillis()
                // The revision counts up from the stored localRevision, so the first save of a
                // book gets 1.
                val revision = 1L + (current?.localRevision ?: 0L)
                // The key is "local:<targetId>:<device>" with a target and "local:device:<device>"
                // without one.
                val syncState = targetId?.let { "local:$it:$writerDeviceId" }
                    ?: "local:device:$writerDeviceId"
                val progress = ProgressEntity(
                    bookId = b.id,
                    spineIndex = chapter,
                    charOffset = offset,
                    percent = percent,
                    updatedAt = updatedAt,
                    localRevision = revision,
                    sourceKey = syncState,
                    chapterPage = resolvedChapterPage,
                    chapterTotalPages = resolvedChapterTotal,
                )
                db.progressDao().upsert(progress)
                // 同事务刷新书籍的最后打开时间。
                db.bookDao().touch(b.id, progress.updatedAt)
                // 进度写入后加入同步队列。
                ReaderProgressSync.enqueue(
                    getApplication(),
                    db,
                    b,
                    progress,
                    basisPpm,
                    target,
                )
                progress.updatedAt
            }
            recentOpenedAt?.let { publishLastOpened(b, it) }
            } finally {
                progressSaveMutex.unlock()
            }
            // The request runs after the mutex is released, whether or not the transaction wrote
            // anything.
            ReaderSyncScheduler.request(getApplication())
        }
    }

    override fun onCleared() {
        // Clearing the field after closing means later calls see no source and fall back to their
        // empty results.
        source?.close()
        source = null
        super.onCleared()
    }

}
