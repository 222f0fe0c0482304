/*
 * Room data access for sync bookkeeping, kept separately per target string across four tables:
 * queued events, per-target state, applied records and conflicts. Events are inserted, read back
 * by rowid so replay follows enqueue order, then marked uploaded or given a remote path. State,
 * applied and conflict rows are written by upsert, so repeating a write replaces the row with the
 * same primary key instead of adding another.
 */
package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DavSyncDao {
    /** 按 rowid 升序返回，与入队顺序一致 */
    @Query("SELECT * FROM dav_events WHERE target = :target ORDER BY rowid ASC")
    suspend fun events(target: String): List<DavEventEntity>

    /**
     * Only rows not yet uploaded, in the same rowid (enqueue) order as events, so replay keeps enqueue order.
     */
    @Query("SELECT * FROM dav_events WHERE target = :target AND uploaded = 0 ORDER BY rowid ASC")
    suspend fun pending(target: String): List<DavEventEntity>

    /**
     * Same rowid order as events, narrowed to one kind and entityKey.
     */
    @Query("SELECT * FROM dav_events WHERE target = :target AND kind = :kind AND entityKey = :key ORDER BY rowid ASC")
    suspend fun eventsForEntity(target: String, kind: String, key: String): List<DavEventEntity>

    /**
     * With LIMIT 1, only one row comes back even if several share the path; null when none match.
     */
    @Query("SELECT * FROM dav_events WHERE target = :target AND path = :path LIMIT 1")
    suspend fun eventAt(target: String, path: String): DavEventEntity?

    /** 已分配远端路径的事件索引 */
    @Query("SELECT target, eventId, path, uploaded FROM dav_events WHERE target = :target AND path IS NOT NULL")
    suspend fun eventIndex(target: String): List<DavEventIndex>

    /**
     * Uses the default abort strategy, so inserting a row whose primary key already exists throws.
     */
    @Insert
    suspend fun insertEvent(row: DavEventEntity)

    /**
     * Changes nothing when no row matches both target and eventId.
     */
    @Query("UPDATE dav_events SET uploaded = 1 WHERE target = :target AND eventId = :eventId")
    suspend fun markUploaded(target: String, eventId: String)

    @Query("UPDATE dav_events SET path = :path WHERE target = :target AND eventId = :eventId")
    suspend fun relocateEvent(target: String, eventId: String, path: String)

    @Query("DELETE FROM dav_events WHERE target = :target AND eventId = :eventId")
    suspend fun deleteUnuploadedEvent(target: String, eventId: String)

    /**
     * Null when no state row has been stored for this target.
     */
    @Query("SELECT * FROM dav_state WHERE target = :target")
    suspend fun state(target: String): DavStateEntity?

    @Query("SELECT * FROM dav_state")
    suspend fun allStates(): List<DavStateEntity>

    @Upsert
    suspend fun putState(row: DavStateEntity)

    @Query("SELECT * FROM dav_applied WHERE target = :target")
    suspend fun applied(target: String): List<DavAppliedEntity>

    @Query("SELECT * FROM dav_applied WHERE target = :target AND kind = :kind AND entityKey = :key LIMIT 1")
    suspend fun appliedOne(target: String, kind: String, key: String): DavAppliedEntity?

    /** 按 entityKey 模式批量读取已投影记录 */
    @Query("SELECT * FROM dav_applied WHERE target = :target AND kind = :kind AND entityKey LIKE :keyPrefix")
    suspend fun appliedWithPrefix(target: String, kind: String, keyPrefix: String): List<DavAppliedEntity>

    @Upsert
    suspend fun putApplied(row: DavAppliedEntity)

    /**
     * Most recently inserted conflicts (highest rowid) come first.
     */
    @Query("SELECT * FROM dav_conflicts WHERE target = :target ORDER BY rowid DESC")
    suspend fun conflicts(target: String): List<DavConflictEntity>

    /** 冲突总数，冲突表每次变更时重发 */
    @Query("SELECT COUNT(*) FROM dav_conflicts")
    fun observeConflictCount(): Flow<Int>

    /**
     * A conflict row with the same primary key is replaced, not duplicated.
     */
    @Upsert
    suspend fun putConflict(row: DavConflictEntity)

    @Query("DELETE FROM dav_conflicts WHERE target = :target AND kind = :kind AND entityKey = :key")
    suspend fun clearConflict(target: String, kind: String, key: String)

    /** Same as [clearConflict]; the name DavEngine uses. */
    suspend fun deleteConflict(target: String, kind: String, key: String) = clearConflict(target, kind, key)

    /**
     * Null when no conflict is recorded for this entity.
     */
    @Query("SELECT * FROM dav_conflicts WHERE target = :target AND kind = :kind AND entityKey = :key")
    suspend fun conflict(target: String, kind: String, key: String): DavConflictEntity?

    @Query("DELETE FROM dav_conflicts WHERE target = :target AND kind = 'progress'")
    suspend fun clearProgressConflicts(target: String)
}
