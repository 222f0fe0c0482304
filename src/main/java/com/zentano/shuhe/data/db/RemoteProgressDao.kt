/*
 * Room queries over remote_progress: read per book, per book and device, or all rows; upsert by
 * the composite key; delete one device's row or a whole book's.
 */
package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface RemoteProgressDao {

    @Query("SELECT * FROM remote_progress WHERE bookHash = :hash")
    suspend fun forBook(hash: String): List<RemoteProgressEntity>

    @Query("SELECT * FROM remote_progress")
    suspend fun all(): List<RemoteProgressEntity>

    /**
     * Null when that device has no row for the book; the pair is the primary key, so at most one
     * row matches.
     */
    @Query("SELECT * FROM remote_progress WHERE bookHash = :hash AND deviceId = :deviceId")
    suspend fun find(hash: String, deviceId: String): RemoteProgressEntity?

    @Upsert
    suspend fun upsert(row: RemoteProgressEntity)

    @Query("DELETE FROM remote_progress WHERE bookHash = :hash AND deviceId = :deviceId")
    suspend fun delete(hash: String, deviceId: String)

    @Query("DELETE FROM remote_progress WHERE bookHash = :hash")
    suspend fun deleteForHash(hash: String)
}
