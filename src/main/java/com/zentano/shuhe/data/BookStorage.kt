/*
 * Builds app-private paths for books and covers. The directory getters create their folder when it
 * is missing, while work-directory paths are only derived and never created.
 */
package com.zentano.shuhe.data

import android.content.Context
import java.io.File

object BookStorage {
    private const val BOOKS = "books"
    private const val COVERS = "covers"

    fun booksDir(context: Context): File = File(context.filesDir, BOOKS).apply { if (!exists()) mkdirs() }

    fun coversDir(context: Context): File = File(context.filesDir, COVERS).apply { if (!exists()) mkdirs() }

    /**
     * Per-book work directory. Sits next to the book file as `<bookPath>.d`.
     */
    fun workDirFor(bookFile: File): File = File("${bookFile.absolutePath}.d")

    fun workDirFor(bookPath: String): File = File("$bookPath.d")

    /**
     * Covers are keyed by book id, so id 7 maps to covers/7.jpg.
     */
    fun coverFile(context: Context, bookId: Long): File = File(coversDir(context), "$bookId.jpg")
}
