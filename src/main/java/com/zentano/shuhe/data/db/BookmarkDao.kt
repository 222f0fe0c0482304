/*
 * Room access to per-book bookmarks: a live list in reading order, a one-shot read, insertion, a
 * nearest-within-range lookup and deletion by id.
 */
package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BookmarkDao {
    /**
     * Sorting by spine item, then character offset, emits bookmarks in reading order; Room
     * re-emits whenever the bookmarks table changes.
     */
    @Query("SELECT * FROM bookmarks WHERE bookId = :bookId ORDER BY spineIndex ASC, charOffset ASC")
    fun observeForBook(bookId: Long): Flow<List<BookmarkEntity>>

    /**
     * One-shot read with no ORDER BY, so row order is not fixed.
     */
    @Query("SELECT * FROM bookmarks WHERE bookId = :bookId")
    suspend fun forBook(bookId: Long): List<BookmarkEntity>

    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun insert(bookmark: BookmarkEntity): Long

    /** The bookmark closest to [charOffset] within [from]..[to] in this spine item, if any. */
    @Query("SELECT * FROM bookmarks WHERE bookId = :bookId AND spineIndex = :spineIndex AND charOffset BETWEEN :from AND :to ORDER BY ABS(charOffset - :charOffset) LIMIT 1")
    suspend fun findNear(bookId: Long, spineIndex: Int, charOffset: Int, from: Int, to: Int): BookmarkEntity?

    @Query("DELETE FROM bookmarks WHERE id = :id")
    suspend fun delete(id: Long)
}
