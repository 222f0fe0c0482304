package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {
    /**
     * Most recently opened first; never-opened books (lastOpenedAt 0) tie with each other and come
     * in no defined order.
     */
    @Query("SELECT * FROM books WHERE deletedAt IS NULL ORDER BY lastOpenedAt DESC")
    fun observeAll(): Flow<List<BookEntity>>

    /**
     * Live (un-deleted) books grouped by their source folder, in one query — for the bookshelf folder
     * tree (每个文件夹的册数). Books with sourceFolderId = NULL form one group.
     */
    @Query("SELECT sourceFolderId AS folderId, COUNT(*) AS count FROM books WHERE deletedAt IS NULL GROUP BY sourceFolderId")
    fun observeFolderCounts(): Flow<List<FolderCount>>

    /** Same as [observeAll] but also returns books already soft-deleted ([BookEntity.deletedAt] != null). */
    @Query("SELECT * FROM books ORDER BY lastOpenedAt DESC")
    suspend fun allIncludingDeleted(): List<BookEntity>

    /**
     * No deletedAt filter, so soft-deleted rows are returned too.
     */
    @Query("SELECT * FROM books WHERE id = :id")
    suspend fun findById(id: Long): BookEntity?

    /** The row whether live or tombstoned; the name callers use for [findById]. */
    suspend fun findIncludingDeleted(id: Long): BookEntity? = findById(id)

    /** Rows for the given ids, including soft-deleted tombstones. */
    @Query("SELECT * FROM books WHERE id IN (:ids)")
    suspend fun findByIds(ids: List<Long>): List<BookEntity>

    /**
     * Includes soft-deleted rows; filePath has no unique index, so LIMIT 1 returns any one match.
     */
    @Query("SELECT * FROM books WHERE filePath = :path LIMIT 1")
    suspend fun findByPath(path: String): BookEntity?

    /** The row id for a source key, or null if no book has it. */
    @Query("SELECT id FROM books WHERE sourceKey = :sourceKey LIMIT 1")
    suspend fun findIdBySourceKey(sourceKey: String): Long?

    /** First non-deleted book with this exact hash. */
    @Query("SELECT * FROM books WHERE contentHash = :hash AND deletedAt IS NULL LIMIT 1")
    suspend fun findByHash(hash: String): BookEntity?

    /** A book with this hash, live rows first, then soft-deleted ones (to revive them). */
    @Query("SELECT * FROM books WHERE contentHash = :hash ORDER BY deletedAt IS NOT NULL LIMIT 1")
    suspend fun findByHashIncludingDeleted(hash: String): BookEntity?

    /** Live local book with this hash. */
    @Query("SELECT * FROM books WHERE contentHash = :hash AND deletedAt IS NULL")
    suspend fun liveByHash(hash: String): BookEntity?

    /** All rows currently missing a hash — for backfill. */
    @Query("SELECT * FROM books WHERE contentHash IS NULL")
    suspend fun booksWithoutHash(): List<BookEntity>

    /** Fill a backfilled hash. */
    @Query("UPDATE books SET contentHash = :hash WHERE id = :id")
    suspend fun updateHash(id: Long, hash: String)

    /**
     * sourceKey is uniquely indexed, so inserting a second row with the same non-null key throws,
     * while any number of null keys is allowed. Leave id at 0 to get a generated id, which is
     * returned.
     */
    @Insert
    suspend fun insert(book: BookEntity): Long

    /**
     * Passing null clears the cover.
     */
    @Query("UPDATE books SET coverPath = :coverPath WHERE id = :id")
    suspend fun updateCover(id: Long, coverPath: String?)

    /**
     * Also stamps updatedAt, so opening a book counts as a change for sync.
     */
    @Query("UPDATE books SET lastOpenedAt = :ts, updatedAt = :ts WHERE id = :id")
    suspend fun touch(id: Long, ts: Long)

    /** Persist the book's metadata and stamp updatedAt. */
    @Query("UPDATE books SET title = :title, author = :author, publisher = :publisher, publishedDate = :publishedDate, identifier = :identifier, language = :language, description = :description, updatedAt = :ts WHERE id = :id")
    suspend fun updateInfo(id: Long, title: String, author: String?, publisher: String?, publishedDate: String?, identifier: String?, language: String?, description: String?, ts: Long)

    /** Re-point a book at another source folder. */
    @Query("UPDATE books SET sourceFolderId = :folderId WHERE id = :id")
    suspend fun updateSourceFolder(id: Long, folderId: Long)

    /** Record the source a book was (re)found at. */
    @Query("UPDATE books SET sourceKey = :sourceKey WHERE id = :id")
    suspend fun updateSourceKey(id: Long, sourceKey: String)

    /** Free a source key held by soft-deleted rows, so a new import may take it. */
    @Query("UPDATE books SET sourceKey = NULL WHERE sourceKey = :sourceKey AND deletedAt IS NOT NULL")
    suspend fun releaseDeletedSourceKey(sourceKey: String)

    /** Un-delete a book (and refresh updatedAt). */
    @Query("UPDATE books SET deletedAt = NULL, updatedAt = :ts WHERE id = :id")
    suspend fun clearTombstone(id: Long, ts: Long)

    /** Hard-remove a book row. */
    @Query("DELETE FROM books WHERE id = :id")
    suspend fun delete(id: Long)

    /** Soft delete: tombstone the book instead of removing its row. */
    @Query("UPDATE books SET deletedAt = :ts, updatedAt = :ts, lastOpenedAt = 0 WHERE id = :id")
    suspend fun markDeleted(id: Long, ts: Long)
}
