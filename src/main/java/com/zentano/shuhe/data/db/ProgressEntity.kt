/*
 * Room entity for the progress table, holding one reading position per book keyed by bookId, so
 * ProgressDao's REPLACE upsert overwrites that book's earlier row.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "progress",
    indices = [Index("updatedAt")],
)
/**
 * localRevision defaults to 0, and sourceKey and the chapter page fields default to null.
 */
data class ProgressEntity(
    @PrimaryKey val bookId: Long,
    val spineIndex: Int,
    val charOffset: Int,
    val percent: Float,
    val updatedAt: Long,
    val localRevision: Long = 0,
    val sourceKey: String? = null,
    val chapterPage: Int? = null,
    val chapterTotalPages: Int? = null,
)
