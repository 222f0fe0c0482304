/*
 * Room table whose id defaults to 1, holding a partition key and a backfill-completed flag.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reader_initial_account")
data class ReaderInitialAccountEntity(
    @PrimaryKey val id: Int = 1,
    val partitionKey: String,
    val backfillCompleted: Boolean = false,
)
