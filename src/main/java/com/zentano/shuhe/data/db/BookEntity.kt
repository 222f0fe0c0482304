package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A library entry. `filePath` points to the stored source document.
 */
@Entity(tableName = "books", indices = [Index("sourceKey", unique = true)])
data class BookEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val author: String?,
    val format: String,
    val filePath: String,
    val coverPath: String?,      // optional extracted cover image
    val charCount: Int,
    val chapterCount: Int,
    val addedAt: Long,           // epoch millis
    val lastOpenedAt: Long,      // epoch millis; 0 = never opened
    /** Stable identity of the book's source, used to match it across devices; null when unknown. */
    val sourceKey: String? = null,
    /** The bookshelf folder this book came from, or null when it isn't in any library folder. */
    val sourceFolderId: Long? = null,
    /** Content hash identifying a book by its *content*; null for rows not yet hashed. */
    val contentHash: String? = null,
    /** Book metadata; null when the book has no/partial metadata. */
    val language: String? = null,
    val publisher: String? = null,
    val identifier: String? = null,
    val publishedDate: String? = null,
    val description: String? = null,
    /** Epoch millis of the last metadata change — drives sync. */
    val updatedAt: Long = 0,
    /** Soft-delete tombstone: null = live row; set = removed at that epoch millis. */
    val deletedAt: Long? = null,
    // 批注号: the highest annotation number recorded for this book.
    val highlightNumberMax: Long = 0,
)
