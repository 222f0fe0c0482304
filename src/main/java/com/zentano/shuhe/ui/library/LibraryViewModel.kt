/*
 * Backs the library screen by merging the live book table, shelf progress, search text, sort
 * choice and selection into one UI state, and by running imports and deletions. The private query,
 * sort, selection and editing flows are the user-controlled inputs to that state: the intent
 * methods write them and the combined flows recompute. Imports and deletes run in viewModelScope
 * and report back through progress, message and openBook, which the UI resets with the consume
 * methods. The sort choice is kept in shared preferences, so it is restored when the view model is
 * created again.
 */
package com.zentano.shuhe.ui.library

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentano.shuhe.R
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.format.BookImporter
import com.zentano.shuhe.format.BookIndexStore
import com.zentano.shuhe.sync.ShelfProgressProjection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class LibraryViewModel(app: Application) : AndroidViewModel(app) {
    private val db = ShuheDatabase.get(app)
    private val store = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val query = MutableStateFlow("")
    private val selection = MutableStateFlow<Set<Long>>(emptySet())
    private val editing = MutableStateFlow(false)
    /**
     * Starts from the saved sort name, and passes null to LibrarySort.fromName when none was
     * saved.
     */
    private val sort = MutableStateFlow(LibrarySort.fromName(store.getString(K_SORT, null)))

    /**
     * The total is counted before filtering, so the state can report, for example, 3 matches out
     * of 10 books. A book with no progress entry shows 0.
     */
    private val base: Flow<LibraryUiState> = combine(
        db.bookDao().observeAll(),
        ShelfProgressProjection.observe(app),
        query, sort, selection,
    ) { books, progress, q, sort, sel ->
        val all = books.size
        val items = books
            .filter { LibraryFilter.match(it, q) }
            .map { LibraryItem(it, progress[it.id] ?: 0f, sel.contains(it.id)) }
        LibraryUiState(LibrarySorter.sort(items, sort), all, q, sort, sel.size)
    }

    /**
     * The first combine already takes five flows, which is the most its typed overloads accept, so
     * editing joins in a second step. Until the first emission, and while nothing collects, value
     * holds the default or last state. Upstream stays active for 5000 ms after the last subscriber
     * leaves.
     */
    val ui: StateFlow<LibraryUiState> = combine(base, editing) { s, ed -> s.copy(editing = ed) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LibraryUiState())

    private val _progress = MutableStateFlow<ImportProgress?>(null)
    val progress: StateFlow<ImportProgress?> = _progress.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** 需要跳转阅读的 bookId（单本导入后置位，UI 消费后调 consumeOpenBook） */
    private val _openBook = MutableStateFlow<Long?>(null)
    val openBook: StateFlow<Long?> = _openBook.asStateFlow()

    // ---- 用户意图 ----

    fun setQuery(value: String) {
        query.value = value
        selection.value = emptySet()   // 查询变了，清空选中
    }

    fun setSort(value: LibrarySort) {
        sort.value = value
        // apply writes the preference asynchronously, but the in-memory sort updates at once.
        store.edit().putString(K_SORT, value.name).apply()
    }

    fun beginEditing() {
        selection.value = emptySet()
        editing.value = true
    }

    fun toggleSelect(id: Long) {
        editing.value = true   // 选中即进入编辑态（哪怕从 beginEditing 之外触发）
        selection.value =
            if (id in selection.value) selection.value - id else selection.value + id
    }

    fun selectAllVisible() {
        // Selects only what the last emitted state shows, meaning the filtered items and not every
        // book.
        selection.value = ui.value.items.map { it.book.id }.toSet()
    }

    fun deselectAll() {
        selection.value = emptySet()
    }

    /**
     * Unlike deselectAll, this also leaves edit mode.
     */
    fun clearSelection() {
        selection.value = emptySet()
        editing.value = false
    }

    // ---- 导入 ----

    fun import(uris: List<Uri>) {
        // An empty list returns before launching, so no message is posted.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            var added = 0
            var dup = 0
            var fail = 0
            var singleFailReason: String? = null
            var openId: Long? = null
            // The index is zero-based, so three URIs report 0, 1 and 2 of 3.
            uris.forEachIndexed { i, uri ->
                _progress.value = ImportProgress(i, uris.size, BookImporter.displayName(app, uri).orEmpty())
                try {
                    val key = uri.toString()
                    // Duplicates are matched by the URI string. A soft-deleted book with the same
                    // key does not count, so that URI is imported again.
                    val existing = withContext(Dispatchers.IO) { db.bookDao().findIdBySourceKey(key)?.takeIf { db.bookDao().findById(it)?.deletedAt == null } }
                    if (existing == null) {
                        // openId ends up holding the last book processed. It is read only when
                        // exactly one URI was given.
                        openId = withContext(Dispatchers.IO) { BookImporter.import(app, uri, key) }
                        added++
                    } else {
                        dup++
                        openId = existing
                    }
                } catch (t: Throwable) {
                    // Only the first failure's reason is kept, cut to 80 characters. A blank
                    // message leaves it null, so the generic text is shown.
                    fail++
                    if (singleFailReason == null) {
                        singleFailReason = t.message?.takeIf { it.isNotBlank() }?.take(80)
                    }
                }
            }
            _progress.value = null
            // With several URIs, for example 3 added, 1 duplicate and 1 failed, the summary string
            // receives 3, 1 and 1.
            when {
                // 单本：跳阅读
                uris.size == 1 && added == 1 -> _openBook.value = openId
                uris.size == 1 && dup == 1 -> {
                    _message.value = getString(R.string.import_exists)
                    _openBook.value = openId   // 已存在也跳转
                }
                uris.size == 1 && fail == 1 -> _message.value =
                    singleFailReason?.let { getString(R.string.import_failed_reason, it) }
                        ?: getString(R.string.import_failed)
                else -> _message.value = getString(R.string.import_result, added, dup, fail)
            }
        }
    }

    fun deleteSelected() {
        val ids = selection.value.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val books = db.bookDao().findByIds(ids)
            withContext(Dispatchers.IO) { books.forEach { deleteInternal(it) } }
            selection.value = emptySet()
            editing.value = false
            // The count is the number of rows found, which can be fewer than the ids that were
            // selected.
            _message.value = getString(R.string.library_removed_count, books.size)
        }
    }

    /** 删除整条关联数据（标注/索引/进度/封面/源文件）。 */
    private suspend fun deleteInternal(b: BookEntity) {
        // One timestamp is shared by the highlight and book tombstones.
        val now = System.currentTimeMillis()
        // 缺 content_hash 时先补算并写回
        if (b.contentHash == null) {
            withContext(Dispatchers.IO) { ContentHash.of(File(b.filePath)) }?.let {
                db.bookDao().updateHash(b.id, it)
            }
        }
        // 标注软删；进度整行移除；按 content_hash 清掉远端进度；书记录软删（墓碑）
        db.highlightDao().markDeletedForBook(b.id, now)
        db.progressDao().deleteForBook(b.id)
        // The book is read again so that a hash written just above is seen.
        db.bookDao().findById(b.id)?.contentHash?.let {
            db.remoteProgressDao().deleteForHash(it)
        }
        db.bookDao().markDeleted(b.id, now)
        // 源文件 / 导入解包目录 / 索引 / 封面磁盘占用随之释放
        runCatching { File(b.filePath).delete() }
        runCatching { File(b.filePath + ".d").deleteRecursively() }
        runCatching { BookIndexStore(getApplication()).delete(b.id) }
        b.coverPath?.let { runCatching { File(it).delete() } }
    }

    /**
     * The UI calls these after acting on a value, so the same event is not handled twice.
     */
    fun consumeOpenBook() { _openBook.value = null }
    fun consumeMessage() { _message.value = null }

    private fun getString(res: Int, vararg args: Any?): String =
        getApplication<Application>().getString(res, *args)

    private companion object {
        const val PREFS = "library"
        const val K_SORT = "sort"
    }
}
