/*
 * Caches one co-reading group per groupUid, linked to a book only through fileSha256; that index
 * serves the per-book group queries and Flow.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "co_reading_groups", indices = [Index("fileSha256")])
data class CoReadingGroupEntity(
    @PrimaryKey val groupUid: String,
    val groupName: String,
    val ownerUserId: String,
    val memberCount: Int,
    val myRole: Int?,
    val aggregatePpm: Int,
    val fileSha256: String,
    val format: String?,
    val fileState: Int,
    val deliveryState: String?,
    val installRequired: Boolean,
    val updatedAt: Long,
)
