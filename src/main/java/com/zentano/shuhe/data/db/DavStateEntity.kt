/*
 * Room row keeping per-target sync state: device id, next sequence number, an importedV1 flag and
 * optional legacy digest and validator.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dav_state")
data class DavStateEntity(
    @PrimaryKey val target: String,
    val deviceId: String,
    val nextSequence: Long,
    val importedV1: Boolean,
    val legacyDigest: String?,
    val legacyValidator: String?
)
