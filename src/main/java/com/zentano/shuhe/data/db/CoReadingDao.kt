/*
 * Keeps a local cache of co-reading groups, the peer highlights shared in them, and member
 * progress in Room. Writes are batch upserts. Reads come as one-shot suspend lists or as Flows
 * that Room re-emits when their table changes. Removal works either by a list of group uids or by
 * wiping a whole table. Each delete touches one table, so clearing a group fully takes the group,
 * progress and highlight deletes together.
 */
package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CoReadingDao {
    /**
     * REPLACE deletes a conflicting row and inserts the new one, so every column is overwritten,
     * not merged; a group row is matched by groupUid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putGroups(rows: List<CoReadingGroupEntity>)

    /**
     * Highlights conflict on the (groupUid, uid) pair, so the same uid stored under two groups
     * stays as two rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putHighlights(rows: List<CoReadingPeerHighlightEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putProgress(rows: List<CoReadingProgressEntity>)

    /**
     * Newest update first; groupName only orders groups with equal updatedAt.
     */
    @Query("SELECT * FROM co_reading_groups ORDER BY updatedAt DESC, groupName")
    suspend fun groups(): List<CoReadingGroupEntity>

    @Query("SELECT * FROM co_reading_groups WHERE fileSha256 = :sha ORDER BY updatedAt DESC, groupName")
    fun observeGroupsForBook(sha: String): Flow<List<CoReadingGroupEntity>>

    /**
     * Rows come sorted by start, that is, in text order within one chapter of one book file.
     */
    @Query("SELECT * FROM co_reading_peer_highlights WHERE fileSha256 = :sha AND spine = :spine ORDER BY start")
    fun observeHighlightsForChapter(sha: String, spine: Int): Flow<List<CoReadingPeerHighlightEntity>>

    /**
     * Most recently active readers first, with name breaking ties.
     */
    @Query("SELECT * FROM co_reading_progress WHERE groupUid = :groupUid ORDER BY lastReadAt DESC, name")
    fun observeProgress(groupUid: String): Flow<List<CoReadingProgressEntity>>

    /**
     * groupUid is the primary key, so at most one row matches; returns null when none does.
     */
    @Query("SELECT * FROM co_reading_groups WHERE groupUid = :groupUid LIMIT 1")
    suspend fun group(groupUid: String): CoReadingGroupEntity?

    @Query("SELECT * FROM co_reading_peer_highlights WHERE groupUid = :groupUid ORDER BY fileSha256, spine, start")
    suspend fun highlightsForGroup(groupUid: String): List<CoReadingPeerHighlightEntity>

    /**
     * Covers every group that shares this file hash, ordered by chapter and then by position.
     */
    @Query("SELECT * FROM co_reading_peer_highlights WHERE fileSha256 = :sha ORDER BY spine, start")
    suspend fun highlightsForBook(sha: String): List<CoReadingPeerHighlightEntity>

    @Query("SELECT * FROM co_reading_peer_highlights WHERE fileSha256 = :sha AND spine = :spine ORDER BY start")
    suspend fun highlightsForChapter(sha: String, spine: Int): List<CoReadingPeerHighlightEntity>

    @Query("SELECT * FROM co_reading_groups WHERE fileSha256 = :sha ORDER BY updatedAt DESC, groupName")
    suspend fun groupsForBook(sha: String): List<CoReadingGroupEntity>

    /**
     * Changes only aggregatePpm; an unknown uid updates zero rows and raises no error.
     */
    @Query("UPDATE co_reading_groups SET aggregatePpm = :ppm WHERE groupUid = :groupUid")
    suspend fun updateAggregate(groupUid: String, ppm: Int)

    @Query("DELETE FROM co_reading_progress WHERE groupUid = :groupUid")
    suspend fun clearProgress(groupUid: String)

    /**
     * Deletes the progress rows of the given groups; an empty list deletes nothing.
     */
    @Query("DELETE FROM co_reading_progress WHERE groupUid IN (:uids)")
    suspend fun deleteProgress(uids: List<String>)

    /**
     * Unlike the one-argument overload, this wipes progress for every group.
     */
    @Query("DELETE FROM co_reading_progress")
    suspend fun clearProgress()

    @Query("SELECT * FROM co_reading_progress WHERE groupUid = :groupUid ORDER BY lastReadAt DESC, name")
    suspend fun progress(groupUid: String): List<CoReadingProgressEntity>

    /**
     * Same rule: deletes the peer highlights of the given groups.
     */
    @Query("DELETE FROM co_reading_peer_highlights WHERE groupUid IN (:uids)")
    suspend fun deleteHighlights(uids: List<String>)

    /**
     * Removes peer highlights of all groups and books.
     */
    @Query("DELETE FROM co_reading_peer_highlights")
    suspend fun clearHighlights()

    /**
     * Same rule: deletes the given groups.
     */
    @Query("DELETE FROM co_reading_groups WHERE groupUid IN (:uids)")
    suspend fun deleteGroups(uids: List<String>)

    /**
     * Drops every group row but leaves progress and highlights untouched.
     */
    @Query("DELETE FROM co_reading_groups")
    suspend fun clearGroups()

    /**
     * No ORDER BY, so the uids come back in no set order.
     */
    @Query("SELECT groupUid FROM co_reading_groups")
    suspend fun groupUids(): List<String>
}
