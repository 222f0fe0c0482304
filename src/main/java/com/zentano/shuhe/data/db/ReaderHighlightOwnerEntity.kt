/*
 * Room row that maps a highlight uid, the primary key, to a single partition key.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reader_highlight_owner")
data class ReaderHighlightOwnerEntity(
    @PrimaryKey val highlightUid: String,
    val partitionKey: String
)
