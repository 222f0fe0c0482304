/*
 * Room table holding one revision number for each pair of partition key and entity uid, which
 * together form its key.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

@Entity(tableName = "reader_progress_counters", primaryKeys = ["partitionKey", "entityUid"])
data class ReaderProgressCounterEntity(
    val partitionKey: String,
    val entityUid: String,
    val revision: Long
)
