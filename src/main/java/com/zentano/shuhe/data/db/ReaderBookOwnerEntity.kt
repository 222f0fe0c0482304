/*
 * Room row that maps a file SHA-256, the primary key, to one partition key, with a backfilled
 * flag.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reader_book_owner")
data class ReaderBookOwnerEntity(
    @PrimaryKey val fileSha256: String,
    val partitionKey: String,
    val backfilled: Boolean
)
