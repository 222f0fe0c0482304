/*
 * Room row for one member's reading progress in a group; progressPpm is required, while spine,
 * offset and the timestamps may be null.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

/**
 * The composite key allows one row per uid within each groupUid.
 */
@Entity(tableName = "co_reading_progress", primaryKeys = ["groupUid", "uid"])
data class CoReadingProgressEntity(
    val groupUid: String,
    val uid: String,
    val name: String,
    val avatar: String?,
    val role: Int,
    val progressPpm: Int,
    val progressSpine: Int?,
    val progressOffset: Int?,
    val lastReadAt: String?,
    val joinedAt: String?
)
