/*
 * Room queries for three sync tables: records keyed by source, scope and record key, one cursor
 * per source and scope, and pull receipts keyed by file hash. Every query filters on source and
 * scope, so callers work inside one pair at a time. Every insert replaces on a primary-key
 * conflict, so each put also serves as an update.
 */
package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SyncPullReceiptDao {
    @Query(
        "SELECT * FROM sync_records " +
            "WHERE source=:source AND scopeKey=:scope AND recordKey=:key",
    )
    /**
     * Returns null when no row matches all three key columns.
     */
    suspend fun record(source: String, scope: String, key: String): SyncRecordEntity?

    @Query(
        "SELECT * FROM sync_records " +
            "WHERE source=:source AND scopeKey=:scope ORDER BY recordKey ASC",
    )
    /**
     * Sorted by recordKey as plain text; an empty list means nothing is stored for this pair.
     */
    suspend fun records(source: String, scope: String): List<SyncRecordEntity>

    /**
     * REPLACE deletes any row with the same source, scope and recordKey before inserting, so this
     * works as an upsert.
     */
    @Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun putRecord(record: SyncRecordEntity)

    @Query("DELETE FROM sync_records WHERE source=:source AND scopeKey=:scope AND recordKey=:key")
    suspend fun deleteRecord(source: String, scope: String, key: String)

    @Query("SELECT * FROM sync_cursors WHERE source=:source AND scopeKey=:scope")
    suspend fun cursor(source: String, scope: String): SyncCursorEntity?

    @Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun putCursor(cursor: SyncCursorEntity)

    @Query(
        "DELETE FROM sync_cursors WHERE source=:source AND scopeKey=:scope ",
    )
    suspend fun clearCursor(source: String, scope: String)

    @Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun put(receipt: SyncPullReceiptEntity)

    @Query(
        "SELECT * FROM sync_pull_receipts " +
            "WHERE source=:source AND scopeKey=:scope AND fileSha256=:hash",
    )
    suspend fun find(source: String, scope: String, hash: String): SyncPullReceiptEntity?

    @Query(
        "DELETE FROM sync_pull_receipts WHERE source=:source AND scopeKey=:scope AND rowid NOT IN (" +
            "SELECT rowid FROM sync_pull_receipts " +
            "WHERE source=:source AND scopeKey=:scope " +
            "ORDER BY completedAtMs DESC LIMIT 5" +
        ")",
    )
    /**
     * Deletes every receipt of this pair except the five with the largest completedAtMs, matching
     * rows by SQLite's implicit rowid; rows of other pairs are untouched.
     */
    suspend fun trimRuns(source: String, scope: String)

    /** Keeps the five newest run records (their keys start with the save time) of this source and scope. */
    @Query(
        "DELETE FROM sync_records WHERE source=:source AND scopeKey=:scope AND recordKey NOT IN (" +
            "SELECT recordKey FROM sync_records WHERE source=:source AND scopeKey=:scope ORDER BY recordKey DESC LIMIT 5)",
    )
    suspend fun trimRecords(source: String, scope: String)
}
