/*
 * Room entity for the highlights table: each row marks a span of text by startOffset to endOffset
 * within one spine item of a book, with its color, style, optional note and optional page, font
 * and theme details. The composite (bookId, createdAt) index serves per-book lookups ordered by
 * creation time.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * uid has a plain (non-unique) index, as MIGRATION_3_4 creates it, so duplicate uids are not rejected.
 */
@Entity(
    tableName = "highlights",
    indices = [Index("bookId"), Index("uid"), Index("bookId", "createdAt")],
)
/**
 * Room treats id 0 as unset because of autoGenerate, so it assigns the key on insert; uid, number,
 * style, updatedAt and the nullable fields also have defaults and may be omitted.
 */
data class HighlightEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: Long,
    val uid: String = newUid(),
    val number: Long = 0,
    val numberConfirmed: Boolean = false,
    val spineIndex: Int,
    val startOffset: Int,
    val endOffset: Int,
    val color: String,
    val style: String = "solid",
    val text: String,
    val note: String?,
    val chapterTitle: String?,
    val createdAt: Long,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
    val page: Int? = null,
    val pageTotal: Int? = null,
    val fontSize: Int? = null,
    val theme: String? = null,
)
