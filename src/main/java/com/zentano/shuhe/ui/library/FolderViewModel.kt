/*
 * Backs the folder list screen. It joins stored folders with per-folder book counts into items,
 * and turns user actions into database writes, SAF permission release and library scans. Adding,
 * rescanning one folder and rescanning all folders all end in scanOne, which drives progress and
 * message. The scanning flag shared by scanOne, scanAll and remove stops a second scan or a
 * removal while a scan runs. A message stays set until the UI calls consumeMessage.
 */
package com.zentano.shuhe.ui.library

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.FolderEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.format.LibraryScanner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 文件夹列表：新增授权（校验重复）、删除、扫描（进度 + 汇总）。 */
class FolderViewModel(app: Application) : AndroidViewModel(app) {

    private val db = ShuheDatabase.get(app)

    /**
     * Folders with no count entry show 0 books; the two queries stay subscribed for 5 seconds
     * after the last collector leaves, so a brief UI restart reuses them.
     */
    val items: StateFlow<List<FolderItem>> =
        combine(db.folderDao().observeAll(), db.bookDao().observeFolderCounts()) { folders, counts ->
            val byId = counts.associate { it.folderId to it.count }
            folders.map { FolderItem(it, byId[it.id] ?: 0) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 扫描进度；null 表示未在扫描。 */
    private val _progress = MutableStateFlow<ScanProgress?>(null)
    val progress: StateFlow<ScanProgress?> = _progress.asStateFlow()

    /** 一次性提示（扫描汇总等），UI 收集后清空。 */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** 同一时刻只允许一个扫描作业。 */
    private var scanning = false

    /** 新增一个文件夹：校验重复 → 入库 → 自动扫描。 */
    fun addFolder(treeUri: Uri) {
        viewModelScope.launch {
            val uri = treeUri.toString()
            // Duplicates are matched on the URI string; a duplicate only posts a message, with
            // nothing inserted or scanned.
            if (db.folderDao().findByTreeUri(uri) != null) {
                _message.value = getString(R.string.folder_duplicate)
                return@launch
            }
            val name = resolveFolderName(treeUri)
            // The returned row id is used to re-read the stored entity for scanOne; if a scan is
            // already running, the folder stays saved but only gets the busy message.
            val id = db.folderDao().insert(
                FolderEntity(treeUri = uri, name = name, addedAt = System.currentTimeMillis())
            )
            // 刚添加的文件夹立即扫描。
            db.folderDao().all().firstOrNull { it.id == id }?.let { scanOne(it) }
        }
    }

    /** 删除文件夹记录。 */
    fun remove(folder: FolderEntity) {
        // Checked before launching, so a removal during a scan is refused at once.
        if (scanning) {
            _message.value = getString(R.string.folder_scanning)
            return
        }
        viewModelScope.launch {
            db.folderDao().delete(folder.id)
            // 若无其它记录仍持有该授权，释放持久化 URI 权限。
            val stillHeld = db.folderDao().findByTreeUri(folder.treeUri) != null
            if (!stillHeld) {
                // A failed release is ignored, so the removal message is still posted.
                runCatching {
                    getApplication<Application>().contentResolver.releasePersistableUriPermission(
                        Uri.parse(folder.treeUri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
            _message.value = getString(R.string.folder_removed, folder.name)
        }
    }

    /** 重新扫描单个文件夹（进度 + 汇总）。 */
    fun scan(folder: FolderEntity) {
        viewModelScope.launch { scanOne(folder) }
    }

    /** 顺序重新扫描全部文件夹。 */
    fun scanAll() {
        viewModelScope.launch {
            if (scanning) {
                _message.value = getString(R.string.folder_scanning)
                return@launch
            }
            // Each scanOne is awaited, so folders are scanned one after another; the list is read
            // once before the loop.
            for (folder in db.folderDao().all()) scanOne(folder)
        }
    }

    fun consumeMessage() {
        _message.value = null
    }

    /** 扫描单个文件夹并反馈汇总。 */
    private suspend fun scanOne(folder: FolderEntity) {
        if (scanning) {
            _message.value = getString(R.string.folder_scanning)
            return
        }
        // The flag is set before the first suspension point, so a later call sees it and gets the
        // busy message.
        scanning = true
        // The finally block clears progress and the flag even if the scanner throws or the
        // coroutine is cancelled; without it every later scan would be refused.
        try {
            _progress.value = ScanProgress(folder.name, 0, 0, "")
            val result = LibraryScanner.scan(getApplication(), folder) { done, total, current ->
                _progress.value = ScanProgress(folder.name, done, total, current)
            }
            // Zero candidates means nothing in the folder was scanned, so an empty notice replaces
            // the added/skipped/failed summary.
            if (result.candidates == 0) {
                _message.value = getString(R.string.folder_scan_empty, folder.name)
            } else {
                _message.value = getString(R.string.folder_scan_done, result.added, result.skipped, result.failed)
            }
        } finally {
            _progress.value = null
            scanning = false
        }
    }

    /** 用 DocumentFile 解析文件夹名；失败时回退到树根 documentId 或 URI 末段。 */
    private fun resolveFolderName(uri: Uri): String {
        // A null or blank name falls through to the tree id, then the URI's last segment, then the
        // unnamed string.
        runCatching {
            DocumentFile.fromTreeUri(getApplication(), uri)?.name
        }.getOrNull()?.let { if (it.isNotBlank()) return it }
        // 回退：取树根 documentId 的末段。
        val segment = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
        val name = folderNameFromTreeId(segment ?: "")
        return name.ifBlank { (uri.lastPathSegment ?: "").ifBlank { getString(R.string.folder_unnamed) } }
    }

    private fun getString(res: Int, vararg args: Any): String =
        getApplication<Application>().getString(res, *args)
}

const val ROOT_FOLDER_NAME = "内部存储"

/** 把 SAF 文档树 id 转成文件夹显示名：路径末段当名字；根（空路径）叫内部存储。 */
fun folderNameFromTreeId(treeId: String): String {
    // For example, "primary:Books/Novels" gives path "Books/Novels" and name "Novels"; "primary:"
    // gives an empty path and the root name; an id without a colon is used whole.
    val path = treeId.substringAfter(':', treeId).trim('/')
    if (path.isEmpty()) return ROOT_FOLDER_NAME
    return path.substringAfterLast('/').trim().ifBlank { ROOT_FOLDER_NAME }
}
