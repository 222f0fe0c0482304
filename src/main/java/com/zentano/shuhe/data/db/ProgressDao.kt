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
    @Query("select * from progress")
    fun observeAll(): Flow<List<ProgressEntity>>

    @Query("select * from progress")
    suspend fun all(): List<ProgressEntity>

    @Query("select * from progress where bookId = :bookId")
    suspend fun find(bookId: Long): ProgressEntity?

    /** The progress row of the book (live or tombstoned) whose content hash is [hash]. */
    @Query("select progress.* from progress join books on books.id = progress.bookId where books.contentHash = :hash limit 1")
    suspend fun forBook(hash: String): ProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(progress: ProgressEntity)

    /** Same as [upsert]; the name the sync code uses. */
    suspend fun put(progress: ProgressEntity) = upsert(progress)

    @Query("delete from progress where bookId = :bookId")
    suspend fun deleteForBook(bookId: Long)
}
