/*
 * Imports a book file into the library and returns its row id. The content is streamed into a temp
 * file while its hash is computed, and empty or mismatched content is rejected. If a row, even a
 * deleted one, already has that hash, the row is pulled back: its file and cover are restored, its
 * tombstone is cleared and its source key and folder are updated. Otherwise the format is
 * detected, the file is moved into the books directory, metadata is read, a row is inserted, and a
 * cover and chapter index are saved. When beforeCommit is given, these writes run in one Room
 * transaction, and any failure deletes the temp file and any newly stored file that no row claims.
 */
package com.zentano.shuhe.format

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.withTransaction
import com.zentano.shuhe.data.BookStorage
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.BookFormat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 导入引擎：把「一个文件」变成库里的一条书。
 *
 * 去重看内容哈希，所以「同一本书改个名再导入」认得出来。
 */
object BookImporter {

    /** 封面缩放后的最大边长（像素） */
    private const val MAX_COVER_EDGE = 640

    /**
     * 把 [uri] 指向的文件导入书库。返回书籍 id；同一本书（内容相同）
     * 再次导入不会重复入库，而是拉回已有那本（且医好被手动删掉的文件）。
     *
     * @param sourceKey 来源标识
     */
    suspend fun import(
        context: Context,
        uri: Uri,
        sourceKey: String? = null,
        sourceFolderId: Long? = null
    ): Long = withContext(Dispatchers.IO) {
        // The placeholder name is used only when the provider query and lastPathSegment both give
        // null; the name later drives format probing and the fallback title.
        val fileName = displayName(context, uri) ?: "未命名书籍"
        // With formatHint null the format is probed from the content, and with no beforeCommit no
        // transaction wraps the writes.
        insert(context, fileName, formatHint = null,
            sourceKey = sourceKey, sourceFolderId = sourceFolderId,
            addedAt = null, lastOpenedAt = null, expectHash = null) {
            // insert calls this opener once, after the temp file exists; a null stream becomes
            // ImportException.
            context.contentResolver.openInputStream(uri)
        }
    }

    /**
     * 把 [open] 打开的流入库，返回书籍 id。
     * 给了 [expectHash] 时，内容哈希对不上就拒绝入库。
     */
    suspend fun importStream(
        context: Context,
        displayName: String,
        format: BookFormat,
        expectHash: String? = null,
        addedAt: Long? = null,
        lastOpenedAt: Long? = null,
        beforeCommit: (suspend () -> Unit)? = null,
        validateCommit: () -> Unit = {},
        open: () -> InputStream?
    ): Long = withContext(Dispatchers.IO) {
        // Source key and folder are always null here, so the existing-hash path never changes a
        // book's source through this entry.
        insert(context, displayName, format, sourceKey = null, sourceFolderId = null,
            addedAt = addedAt, lastOpenedAt = lastOpenedAt, expectHash = expectHash,
            beforeCommit = beforeCommit, validateCommit = validateCommit, open = open)
    }

    private suspend fun insert(
        context: Context,
        displayName: String,
        formatHint: BookFormat?,
        sourceKey: String?,
        sourceFolderId: Long?,
        /** 新增 / 上次打开时间；空则取当前时间 */
        addedAt: Long?,
        lastOpenedAt: Long?,
        expectHash: String?,
        /** 非空时放进事务里，在落存之前调用 */
        beforeCommit: (suspend () -> Unit)? = null,
        /** 与落存同一事务，在落存之后调用；抛出则不入库 */
        validateCommit: () -> Unit = {},
        open: () -> InputStream?
    ): Long {
        val store = ShuheDatabase.get(context).bookDao()

        // 流式读入临时文件：顺路算内容哈希。超大本旧书别整本进内存。
        val tmp = File(BookStorage.booksDir(context), "${UUID.randomUUID()}.tmp")
        // Set only when the new-book path places a file, so the catch block knows whether a fresh
        // file may need removing.
        var storedFile: File? = null
        return try {
            // The use blocks close both streams before the length check, so the temp file is
            // complete when measured.
            val hash: String = tmp.outputStream().use { out ->
                open()?.use { ContentHash.copyAndHash(it, out) } ?: throw ImportException("无法读取文件")
            }
            // A stream that opened but gave no bytes lands here; the catch block then deletes the
            // temp file.
            if (tmp.length() == 0L) throw ImportException("文件是空的")
            // Plain string equality, checked before any database write.
            if (expectHash != null && expectHash != hash) {
                throw ImportException("内容校验失败：期望 $expectHash 实得 $hash")
            }

            // 提交阶段：落盘、建行
            suspend fun materialize(): Long {
                // 同内容已在库 → 拉回已有；若它的文件被手动删了，就用新文件医好它
                // A deleted book's source key is released, so a changed file at that key can be
                // stored again.
                if (sourceKey != null) store.releaseDeletedSourceKey(sourceKey)
                // Because deleted rows are searched too, a trashed book with the same content is
                // restored rather than inserted twice.
                val existing = store.findByHashIncludingDeleted(hash)
                if (existing != null) {
                    val mainFile = File(existing.filePath)
                    // The stored file is re-hashed, so a missing or altered file is replaced at
                    // the same path and the row's filePath stays valid.
                    val sameFile = mainFile.isFile && ContentHash.of(mainFile) == hash
                    if (sameFile) {
                        tmp.delete()
                    } else {
                        // 文件丢了或内容不是这本书 —— 拿新文件覆盖
                        mainFile.parentFile?.mkdirs()
                        // Same cross-volume fallback as the new-book path: copy over, then delete
                        // the temp.
                        if (!tmp.renameTo(mainFile)) {
                            tmp.copyTo(mainFile, overwrite = true)
                            tmp.delete()
                        }
                        // 旧内容的工作目录作废
                        BookStorage.workDirFor(mainFile).deleteRecursively()
                    }
                    // 补齐封面：文件换过，或记着的封面文件已不在
                    if (!sameFile || existing.coverPath.let { it != null && !File(it).isFile }) {
                        // recoverCover turns any failure into null, which leaves the recorded
                        // coverPath unchanged.
                        recoverCover(context, mainFile, existing)?.let { store.updateCover(existing.id, it) }
                    }
                    // 在回收站里的那本：清掉墓碑并刷新时间
                    val now = System.currentTimeMillis()
                    // Only trashed rows get their timestamps refreshed; addedAt and lastOpenedAt
                    // arguments are not applied on this path.
                    if (existing.deletedAt != null) {
                        store.clearTombstone(existing.id, now)
                        store.touch(existing.id, now)
                    }
                    // The same content found at another key or folder is recorded there, so the
                    // next scan knows the file.
                    if (sourceKey != null && existing.sourceKey != sourceKey) store.updateSourceKey(existing.id, sourceKey)
                    // The folder is written whenever one is given, even if it is unchanged.
                    if (sourceFolderId != null) store.updateSourceFolder(existing.id, sourceFolderId)
                    return existing.id
                }

                // A hint skips probing; detection reads the temp file, whose name ends in .tmp, so
                // displayName supplies the name side.
                val format = formatHint
                    ?: FormatProbe.detect(tmp, displayName)
                    ?: throw ImportException(
                        "认不出这本书的格式。它可能不是电子书，也可能用了暂不支持的格式（PDF / DJVU / CHM 等）"
                    )

                // 落存：搬进书库目录，以真格式做扩展名
                val dir = BookStorage.booksDir(context)
                // The random name avoids clashes, and the format id becomes the real extension.
                val mainFile = File(dir, "${UUID.randomUUID()}.${format.id}").also { storedFile = it }
                if (!tmp.renameTo(mainFile)) {
                    // 跨卷 rename 会失败 —— 退到拷贝，再删临时
                    tmp.copyTo(mainFile, overwrite = true)
                    tmp.delete()
                }

                // 书本元数据
                val source = BookSourceFactory.open(mainFile, format, displayName.substringBeforeLast('.'))
                try {
                    val title = source.meta.title.ifBlank { displayName.substringBeforeLast('.') }
                    val now = System.currentTimeMillis()
                    val entity = BookEntity(
                        title = title,
                        author = source.meta.author,
                        format = format.id,
                        filePath = mainFile.absolutePath,
                        coverPath = null,
                        charCount = source.meta.charCount,
                        chapterCount = source.meta.chapterCount,
                        addedAt = addedAt ?: now,
                        lastOpenedAt = lastOpenedAt ?: now,
                        sourceKey = sourceKey,
                        sourceFolderId = sourceFolderId,
                        contentHash = hash,
                        language = source.meta.language,
                        publisher = source.meta.publisher,
                        identifier = source.meta.identifier,
                        publishedDate = source.meta.publishedDate,
                        description = source.meta.description,
                        updatedAt = now
                    )
                    // The row goes in first because the cover file is named by the new id.
                    val id = store.insert(entity)
                    // A failing cover extraction leaves the book imported without a cover.
                    val cover = try {
                        extractCover(context, source, id)
                    } catch (e: Exception) {
                        null
                    }
                    if (cover != null) store.updateCover(id, cover)
                    // 顺手存下章节索引；失败不影响导入
                    runCatching { BookIndexStore(context).save(id, mainFile, source.parseIndex()) }
                    return id
                } finally {
                    // Runs on both return and throw, after parseIndex has used the source.
                    source.close()
                }
            }

            // If validateCommit throws, the transaction rolls back the inserted row, so the catch
            // block finds no row for the new file and deletes it.
            if (beforeCommit != null) {
                // 内容校验在事务外做完，落存 / 建行整段放进同一次事务
                ShuheDatabase.get(context).withTransaction {
                    beforeCommit()
                    val id = materialize()
                    // 落存之后、提交之前的最终复核
                    validateCommit()
                    id
                }
            } else {
                materialize()
            }
        } catch (t: Throwable) {
            // On success the temp file has already been renamed or deleted; here it is removed on
            // every failure.
            tmp.delete()
            // 新落的文件若没有行认领，连同工作目录一并清掉
            // （拉回已有那条路不落新文件，不在此列）
            storedFile?.let { f ->
                withContext(NonCancellable) {
                    // NonCancellable lets this database lookup run even when the failure was a
                    // cancellation.
                    try {
                        // The file is kept if any row already points to its path.
                        if (store.findByPath(f.absolutePath) == null) {
                            BookStorage.workDirFor(f).deleteRecursively()
                            f.delete()
                        }
                    } catch (e: Exception) {
                        // 清理失败不掩盖原异常
                    }
                }
            }
            // The original throwable is rethrown unchanged.
            throw t
        }
    }

    /** 拉回已有时用：重新打开现存本，抽封面 */
    private fun recoverCover(context: Context, file: File, book: BookEntity): String? =
        runCatching {
            // The stored format id is mapped back to BookFormat, and use closes the source even
            // when extraction throws.
            BookSourceFactory.open(file, BookFormat.fromId(book.format), book.title).use { source ->
                extractCover(context, source, book.id)
            }
        }.getOrNull()

    /**
     * 从资源目录抽封面并缩放，存成独立文件。
     * 没抽到就返回 null。
     */
    private fun extractCover(context: Context, source: BookSource, bookId: Long): String? {
        // Returns null when the source exposes no resource root or no cover path.
        val root = source.resourceRoot ?: return null
        val coverRel = source.coverPath ?: return null
        val raw = File(root, coverRel)
        if (!raw.isFile) return null

        // 两步解码：先读尺寸，再按需降采样到 MAX_COVER_EDGE
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(raw.absolutePath, bounds)
        // Zero or negative bounds mean BitmapFactory could not read the image header.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // The factor doubles until both edges fit within 640, e.g. a 2000×3000 image gives
        // 1000×1500 at 2, 500×750 at 4, and 250×375 at 8, which stops the loop.
        var sample = 1
        while (bounds.outWidth / sample > MAX_COVER_EDGE || bounds.outHeight / sample > MAX_COVER_EDGE) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap: Bitmap = BitmapFactory.decodeFile(raw.absolutePath, opts) ?: return null

        // The cover file is keyed by book id, so a later extraction for the same book writes to
        // the same file.
        val out = BookStorage.coverFile(context, bookId)
        FileOutputStream(out).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)
        }
        // The pixel memory is released once the JPEG has been written.
        bitmap.recycle()
        return out.absolutePath
    }

    /** 从 Uri 取一个可读的文件名（用来显示，和兜底当书名） */
    fun displayName(context: Context, uri: Uri): String? = runCatching {
        // Any exception from the query is caught by runCatching and falls back to lastPathSegment.
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex gives -1 when the provider lacks the column, and an empty cursor
            // fails moveToFirst; both give null.
            if (col >= 0 && cursor.moveToFirst()) cursor.getString(col) else null
        }
    }.getOrNull() ?: uri.lastPathSegment
}
