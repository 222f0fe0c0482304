/*
 * Turns a library record or a loose file into an open BookSource by dispatching on the format to
 * the matching parser. For library books it first tries the index cache and hands any hit to the
 * parser. It then asks the opened source for its index and writes that back when it differs from
 * what was loaded, so the next open can reuse it. The returned source is Closeable and left open
 * for the caller.
 */
package com.zentano.shuhe.format

import com.zentano.shuhe.data.BookStorage
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.format.docx.DocxBookSource
import com.zentano.shuhe.format.epub.EpubBookSource
import com.zentano.shuhe.format.fb2.Fb2BookSource
import com.zentano.shuhe.format.mobi.MobiBookSource
import com.zentano.shuhe.format.txt.TxtBookSource
import java.io.File
import java.io.IOException

object BookSourceFactory {
    /** 打开一本已入库的书：按格式打开。
     *  indexes（可选）：结构索引缓存——命中即交给解析器直用，与解析结果不同时落盘。 */
    @Throws(IOException::class)
    fun open(
        book: BookEntity,
        indexes: BookIndexStore? = null,
    ): BookSource {
        val file = File(book.filePath)
        val format = BookFormat.fromId(book.format)
        // This is null when there is no store, no entry, or a stale entry. Each parser then builds
        // the index itself.
        // An AZW3 whose KF8 part gave no text is parsed as MOBI, and its index is stored as "mobi".
        val cached = indexes?.load(book.id, file, format.id)
            ?: if (format == BookFormat.AZW3) indexes?.load(book.id, file, BookFormat.MOBI.id) else null
        val source =
            when (format) {
                BookFormat.EPUB -> EpubBookSource.open(file, BookStorage.workDirFor(file), cached)
                BookFormat.TXT -> TxtBookSource.open(file, book.title, cached)
                BookFormat.MOBI, BookFormat.AZW3 -> MobiBookSource.open(file, BookStorage.workDirFor(file), cached)
                BookFormat.FB2 -> Fb2BookSource.open(file, BookStorage.workDirFor(file), cached)
                BookFormat.DOCX -> DocxBookSource.open(file, BookStorage.workDirFor(file), cached)
            }
        // If parseIndex or the save throws, the already open source is closed before rethrowing,
        // so a failed call never hands back an unclosed source.
        if (indexes != null) {
            try {
                // 解析结果与缓存不一致（过期或从未缓存）时补写缓存。
                val index = source.parseIndex()
                // A matching cache hit writes nothing. An AZW3 loaded from the mobi entry is saved
                // under whatever format the parsed index reports.
                if (!index.sameAs(cached)) indexes.save(book.id, file, index)
            } catch (e: Throwable) {
                source.close()
                throw e
            }
        }
        return source
    }

    /** 打开不在库中的书（不用索引缓存）。 */
    @Throws(IOException::class)
    fun open(
        file: File,
        format: BookFormat,
        title: String = file.nameWithoutExtension,
        cached: BookIndex? = null,
    ): BookSource =
        when (format) {
            BookFormat.EPUB -> EpubBookSource.open(file, BookStorage.workDirFor(file), cached)
            BookFormat.TXT -> TxtBookSource.open(file, title, cached)
            BookFormat.MOBI, BookFormat.AZW3 -> MobiBookSource.open(file, BookStorage.workDirFor(file), cached)
            BookFormat.FB2 -> Fb2BookSource.open(file, BookStorage.workDirFor(file), cached)
            BookFormat.DOCX -> DocxBookSource.open(file, BookStorage.workDirFor(file), cached)
        }
}
