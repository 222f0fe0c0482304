package com.zentano.shuhe.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Reading progress for a book on another reader device.
 * Composite key (bookHash, deviceId): one row per device for each book.
 *
 * `updatedAt`  — the remote device's update time.
 * `observedAt` — local time when this row was pulled.
 */
@Entity(
    tableName  = "remote_progress",
    primaryKeys = ["book_hash", "device_id"],
)
/**
 * updatedAt comes from the remote device's clock and observedAt from the local clock, so the two
 * are not directly comparable. deviceName may be null.
 */
data class RemoteProgressEntity(
    @ColumnInfo(name = "book_hash")    val bookHash: String,
    @ColumnInfo(name = "device_id")    val deviceId: String,
    @ColumnInfo(name = "device_name")  val deviceName: String?,
    @ColumnInfo(name = "spine_index")  val spineIndex: Int,
    @ColumnInfo(name = "char_offset")  val charOffset: Int,
    val percent: Float,
    @ColumnInfo(name = "updated_at")   val updatedAt: Long,
    @ColumnInfo(name = "observed_at")  val observedAt: Long,
)
