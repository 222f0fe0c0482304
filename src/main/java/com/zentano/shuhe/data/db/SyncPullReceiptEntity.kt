/*
 * Room row per source, scope and fileSha256, whose completedAtMs decides which five rows trimRuns
 * keeps.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

@Entity(
    tableName = "sync_pull_receipts",
    primaryKeys = ["source", "scopeKey", "fileSha256"],
)
data class SyncPullReceiptEntity(
    val source: String,
    val scopeKey: String,
    val fileSha256: String,
    val completedAtMs: Long,
    val payload: String = "",
)
