/*
 * Room queries for folder records, listed newest first and kept unique by tree URI.
 */
package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    /**
     * Rows with equal addedAt fall back to id descending, so the order is stable.
     */
    @Query("SELECT * FROM folders ORDER BY addedAt DESC, id DESC")
    fun observeAll(): Flow<List<FolderEntity>>

    @Query("SELECT * FROM folders ORDER BY addedAt DESC, id DESC")
    suspend fun all(): List<FolderEntity>

    /**
     * With IGNORE, a duplicate treeUri keeps the existing row and returns -1 instead of a new id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(folder: FolderEntity): Long

    @Query("UPDATE folders SET lastScanAt = :ts WHERE id = :id")
    suspend fun markScanned(id: Long, ts: Long)

    @Query("DELETE FROM folders WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM folders WHERE treeUri = :treeUri LIMIT 1")
    suspend fun findByTreeUri(treeUri: String): FolderEntity?
}
