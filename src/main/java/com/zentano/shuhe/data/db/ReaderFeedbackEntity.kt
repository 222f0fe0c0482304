package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * A highlight uid may appear once per partition; the index serves lookups by partition, or by
 * partition and book.
 */
@Entity(
    tableName = "reader_feedback",
    primaryKeys = ["partitionKey", "highlightUid"],
    indices = [Index("partitionKey", "fileSha256")]
)
data class ReaderFeedbackEntity(
    val partitionKey: String,
    val highlightUid: String,
    val fileSha256: String,
    val noteId: String,
    val favorite: Boolean,
    val insightCount: Int,
    val inspireCount: Int,
    val version: String,
    val lightsJson: String,
    val syncedAt: Long
)
