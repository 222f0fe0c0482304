/*
 * Tests one book against a search query, checking the title before the author.
 */
package com.zentano.shuhe.ui.library

import com.zentano.shuhe.data.db.BookEntity

/** 按书名或作者筛选（不区分大小写子串）。空查询全放行。 */
object LibraryFilter {
    fun match(book: BookEntity, query: String): Boolean {
        // Whitespace-only queries trim to empty and match every book.
        val q = query.trim()
        if (q.isEmpty()) return true
        if (book.title.contains(q, ignoreCase = true)) return true
        val author = book.author
        return !author.isNullOrBlank() && author.contains(q, ignoreCase = true)
    }
}
