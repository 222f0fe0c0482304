/*
 * Room row keeping one event's raw bytes and path per target, with a flag for upload status.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The unique index stops two events of the same target from sharing a path.
 */
@Entity(
    tableName = "dav_events",
    primaryKeys = ["target", "eventId"],
    indices = [Index(value = ["target", "path"], unique = true)],
)
data class DavEventEntity(
    val target: String,
    val eventId: String,
    val kind: String,
    val entityKey: String,
    val path: String,
    val bytes: ByteArray,
    val uploaded: Boolean
)
