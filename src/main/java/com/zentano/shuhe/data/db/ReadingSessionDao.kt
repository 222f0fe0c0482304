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

    @Query("UPDATE reading_sessions SET endedAtMs=:endedAt, durationMs=:durationMs, pagesRead=:pages, chaptersRead=:chapters, highlightsCount=:highlights, endChapterIndex=:endChapter, endCharOffset=:endOffset, endPage=:endPage, totalPages=:totalPages, updatedAtMs=:ts WHERE id=:id")
    suspend fun refresh(id: Long, endedAt: Long, durationMs: Long, pages: Int, chapters: Int, highlights: Int, endChapter: Int, endOffset: Int, endPage: Int, totalPages: Int, ts: Long)

    /**
     * Ends each open session at its last update time. Example: startedAtMs 1000 and updatedAtMs
     * 61000 give endedAtMs 61000 and durationMs 60000.
     */
    @Query("UPDATE reading_sessions SET endedAtMs=updatedAtMs, durationMs=updatedAtMs-startedAtMs, updatedAtMs=updatedAtMs WHERE endedAtMs IS NULL")
    suspend fun closeAbandoned()

    @Query("SELECT * FROM reading_sessions ORDER BY startedAtMs DESC")
    suspend fun all(): List<ReadingSessionEntity>
    /**
     * Newest sessions come first.
     */
    @Query("SELECT * FROM reading_sessions ORDER BY startedAtMs DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<ReadingSessionEntity>
    @Query("SELECT COUNT(*) FROM reading_sessions WHERE endedAtMs IS NOT NULL")
    suspend fun count(): Int
    /**
     * SUM yields NULL when no session has ended, hence the nullable results.
     */
    @Query("SELECT SUM(durationMs) FROM reading_sessions WHERE endedAtMs IS NOT NULL")
    suspend fun totalDuration(): Long?
    @Query("SELECT SUM(pagesRead) FROM reading_sessions WHERE endedAtMs IS NOT NULL")
    suspend fun totalPages(): Int?
}
