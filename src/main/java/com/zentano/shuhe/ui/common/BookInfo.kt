package com.zentano.shuhe.ui.common

import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.model.BookFormat

/** The lines of a book's read-only summary (BookInfoDialog). */
object BookInfo {
    data class Row(val labelRes: Int, val value: String)

    /**
     * Name, author, format, extent and progress, then the optional metadata that is set. A blank
     * author is left out like the other optional fields; [percent] is 0..1.
     */
    fun rows(book: BookEntity, percent: Float): List<Row> = buildList {
        add(Row(R.string.book_info_name, book.title))
        book.author.present()?.let { add(Row(R.string.book_info_author, it)) }
        add(Row(R.string.book_info_format, BookFormat.fromId(book.format).label))
        add(Row(R.string.book_info_extent, "${book.chapterCount} 章 · ${book.charCount} 字"))
        // Truncates like the shelf's progress: 0.376 shows 37%.
        add(Row(R.string.book_info_progress, "${(percent * 100).toInt().coerceIn(0, 100)}%"))
        book.publisher.present()?.let { add(Row(R.string.book_info_publisher, it)) }
        book.publishedDate.present()?.let { add(Row(R.string.book_info_published, it)) }
        book.identifier.present()?.let { add(Row(R.string.book_info_identifier, it)) }
        book.language.present()?.let { add(Row(R.string.book_info_language, it)) }
        book.description.present()?.let { add(Row(R.string.book_info_summary, it)) }
    }

    private fun String?.present(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
