/*
 * Room table storing one text payload for each partition key, file SHA-256 and device uid,
 * together with its revision and observation time.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

@Entity(tableName = "reader_progress", primaryKeys = ["partitionKey", "fileSha256", "deviceUid"])
data class ReaderProgressEntity(
    val partitionKey: String,
    val fileSha256: String,
    val deviceUid: String,
    val revision: Long,
    val observedAtMs: Long,
    val payload: String
)
