/*
 * Room entity for a keyed sync record whose init block rejects bad field values with
 * IllegalArgumentException.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

@Entity(
    tableName = "sync_records",
    primaryKeys = ["source", "scopeKey", "recordKey"],
)
data class SyncRecordEntity(
    val source: String,
    val scopeKey: String,
    val recordKey: String,
    val payload: String,
) {
    init {
        // Room builds rows through this constructor, so reading a stored row with an unlisted
        // source also throws.
        require(
            source in setOf(
                "dav-index",
                "reader-feed-progress",
                "reader-unavailable",
                "reader-feedback",
                "reader-bootstrap",
                "reader-feed-work",
                "metrics-reader",
                "metrics-dav",
                "co-reading-cache",
            ),
        )
        require(scopeKey.isNotBlank() && recordKey.isNotBlank())
        require(recordKey.length <= 1_024)
        // The limit counts UTF-8 bytes, 2,097,152 in all, not characters.
        require(payload.toByteArray(Charsets.UTF_8).size <= 2 * 1_024 * 1_024)
    }
}
