/*
 * Stores a single book id. Only a leave call for that same id clears it, so a stale leave cannot
 * erase a newer entry.
 */
package com.zentano.shuhe.data

import android.content.Context

/** Remembers the book currently open for reading. */
class ReadingResumeStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("reading_resume", Context.MODE_PRIVATE)

    /**
     * Ids of zero or below, including the -1 default, read as null.
     */
    val bookId: Long?
        get() = prefs.getLong("book_id", -1).takeIf { it > 0 }

    fun enter(bookId: Long) {
        require(bookId > 0)
        prefs.edit().putLong("book_id", bookId).commit()
    }

    fun leave(bookId: Long) {
        if (this.bookId == bookId) prefs.edit().remove("book_id").commit()
    }
}
