/*
 * Stores reading sessions. A session is inserted when it starts and updated through refresh as
 * reading goes on. closeAbandoned ends any session left open, and the count and sum queries only
 * include ended sessions.
 */
package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReadingSessionDao {
    /**
     * Plain insert aborts on a duplicate key and returns the new rowid, while upsert replaces the
     * row.
     */
    @Insert suspend fun insert(session: ReadingSessionEntity): Long
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(session: ReadingSessionEntity)

    @Query("SELECT * FROM reading_sessions WHERE id=:id")
    suspend fun findById(id: Long): ReadingSessionEntity?

    @Query("SELECT * FROM reading_sessions WHERE uid=:uid")
    suspend fun findByUid(uid: String): ReadingSessionEntity?

    @Query("UPDATE reading_sessions SET endedAt=:endedAt, durationMs=:durationMs, pagesTurned=:pagesTurned, chaptersVisited=:chaptersVisited, highlightsAdded=:highlights, endChapter=:endChapter, endOffset=:endOffset, endPage=:endPage, totalPages=:pageTotal, updatedAt=:observedAtEpoch WHERE id=:id")
    suspend fun refresh(id: Long, endedAt: Long, durationMs: Long, pagesTurned: Int, chaptersVisited: Int, highlights: Int, endChapter: Int, endOffset: Int, endPage: Int, pageTotal: Int, observedAtEpoch: Long)

    /**
     * Ends each open session at its last update time. Example: startedAt 1000 and updatedAt
     * 61000 give endedAt 61000 and durationMs 60000. An open session has endedAt 0.
     */
    @Query("UPDATE reading_sessions SET endedAt=updatedAt, durationMs=updatedAt-startedAt, updatedAt=updatedAt WHERE endedAt=0")
    suspend fun closeAbandoned()

    @Query("SELECT * FROM reading_sessions ORDER BY startedAt DESC")
    suspend fun all(): List<ReadingSessionEntity>
    /**
     * Newest sessions come first.
     */
    @Query("SELECT * FROM reading_sessions ORDER BY startedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<ReadingSessionEntity>
    @Query("SELECT COUNT(*) FROM reading_sessions WHERE endedAt>0")
    suspend fun count(): Int
    /**
     * COALESCE turns the NULL SUM of no ended session into 0.
     */
    @Query("SELECT COALESCE(SUM(durationMs), 0) FROM reading_sessions WHERE endedAt>0")
    suspend fun totalDuration(): Long
    @Query("SELECT COALESCE(SUM(pagesTurned), 0) FROM reading_sessions WHERE endedAt>0")
    suspend fun totalPages(): Int
}
