/*
 * Exposes highlights from the database as a StateFlow, filtered by book id, and runs highlight
 * edits on Dispatchers.IO. Each edit goes through HighlightUndo.change with a lambda that writes
 * through the DAO and returns the id. The resulting token is stored in lastHighlightUndo so it can
 * be passed back to undoHighlight. A reader sync is requested after an edit only when
 * ReaderTargets.configured returns non-null.
 */
package com.zentano.shuhe.ui.highlight

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.sync.HighlightUndo
import com.zentano.shuhe.sync.ReaderSyncQueue
import com.zentano.shuhe.sync.ReaderSyncScheduler
import com.zentano.shuhe.sync.ReaderTargets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

class HighlightIndexViewModel(app: Application) : AndroidViewModel(app) {
    private val db = ShuheDatabase.get(app)
    private val dao = db.highlightDao()
    private val readerQueue = ReaderSyncQueue(app)
    /**
     * Only the token from the most recent edit is kept, because every edit overwrites it.
     */
    internal var lastHighlightUndo: HighlightUndo.Token? = null
        private set

    /**
     * Starts at -1, so all highlights are observed until bind is called; any id of zero or below
     * also selects observeAll.
     */
    private val bookId = MutableStateFlow(-1L)

    /** 全量 flow；bookId > 0 时按单本书过滤，否则返回全部 */
    val all: StateFlow<List<HighlightEntity>> = bookId
        .flatMapLatest { id ->
            if (id > 0) dao.observeForBook(id) else dao.observeAll()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /** 切换过滤目标。bookId = -1 表示全部 */
    fun bind(id: Long) {
        bookId.value = id
    }

    suspend fun delete(id: Long) {
        withContext(Dispatchers.IO) {
            // The target is read before the change, so whether a sync is scheduled depends on the
            // configuration at that moment.
            val target = ReaderTargets.configured(getApplication())
            lastHighlightUndo = HighlightUndo.change(getApplication(), db, id) {
                dao.markDeleted(id, System.currentTimeMillis())
                id
            }.token
            if (target != null) {
                ReaderSyncScheduler.request(getApplication())
            }
        }
    }

    suspend fun updateColorAndStyle(id: Long, color: String, style: String) {
        withContext(Dispatchers.IO) {
            val target = ReaderTargets.configured(getApplication())
            lastHighlightUndo = HighlightUndo.change(getApplication(), db, id) {
                dao.updateColorAndStyle(id, color, style, System.currentTimeMillis())
                id
            }.token
            if (target != null) {
                ReaderSyncScheduler.request(getApplication())
            }
        }
    }

    suspend fun updateStyleAndNote(
        id: Long,
        color: String,
        style: String,
        note: String?,
    ) {
        withContext(Dispatchers.IO) {
            val target = ReaderTargets.configured(getApplication())
            lastHighlightUndo = HighlightUndo.change(getApplication(), db, id) {
                dao.updateStyleAndNote(id, color, style, note, System.currentTimeMillis())
                id
            }.token
            if (target != null) {
                ReaderSyncScheduler.request(getApplication())
            }
        }
    }

    /**
     * Runs on the caller's context, unlike the edit methods, which switch to Dispatchers.IO before
     * touching the database.
     */
    internal suspend fun undoHighlight(token: HighlightUndo.Token): Boolean =
        HighlightUndo.undo(getApplication(), db, token)
}
