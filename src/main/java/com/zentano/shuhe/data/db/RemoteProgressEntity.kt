package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Reading progress for a book on another reader device.
 * Composite key (bookHash, deviceId): one row per device for each book.
 *
 * `updatedAt`  — the remote device's update time.
 * `observedAt` — local time when this row was pulled.
 */
@Entity(
    tableName  = "remote_progress",
    primaryKeys = ["bookHash", "deviceId"],
    indices = [Index("bookHash")],
)
/**
 * updatedAt comes from the remote device's clock and observedAt from the local clock, so the two
 * are not directly comparable. deviceName may be null.
 */
data class RemoteProgressEntity(
    val bookHash: String,
    val deviceId: String,
    val deviceName: String?,
    val spineIndex: Int,
    val charOffset: Int,
    val percent: Float,
    val updatedAt: Long,
    val observedAt: Long,
)
