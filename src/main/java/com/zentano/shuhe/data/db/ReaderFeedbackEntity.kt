/*
 * Room row that stores feedback for a highlight within a partition: its note, favorite flag,
 * insight and inspire counts, version, lights JSON and sync time.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

/**
 * A highlight uid may appear once per partition.
 */
@Entity(
    tableName = "reader_feedback",
    primaryKeys = ["partitionKey", "highlightUid"],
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
