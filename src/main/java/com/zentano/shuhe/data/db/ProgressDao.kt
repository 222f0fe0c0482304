package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * bookId is the primary key, so there is one row per book; upsert replaces that whole row.
 */
@Dao
interface ProgressDao {
    @Query("select * from reading_progress")
    fun observeAll(): Flow<List<ProgressEntity>>

    @Query("select * from reading_progress")
    suspend fun all(): List<ProgressEntity>

    @Query("select * from reading_progress where bookId = :bookId")
    suspend fun find(bookId: Long): ProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(progress: ProgressEntity)

    @Query("delete from reading_progress where bookId = :bookId")
    suspend fun deleteForBook(bookId: Long)
}
