/*
 * Room entity holding one cursor row per source and scope pair, the composite primary key of
 * sync_cursors.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

@Entity(
    tableName = "sync_cursors",
    primaryKeys = ["source", "scopeKey"],
)
data class SyncCursorEntity(
    val source: String,
    val scopeKey: String,
    val epoch: String,
    val through: String,
    val lastSequence: String,
    val cursor: String,
    val mode: String = "",
)
