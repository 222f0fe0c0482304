/*
 * Persists the reader sync state in Room: per-endpoint identities and their retry or rate-limit
 * records, an outbox of pending changes, ownership claims, progress counters, segments, an ack
 * ledger and feedback candidates. Outbox rows move between the states 'queued', 'retrying',
 * 'lease' and 'blocked'. Rows not yet tied to an identity sit under the partition key
 * 'ID_UNBOUND', and the move* queries later rekey rows from one endpoint or partition to another.
 * Writes after a send go through the revision-guarded updates, so a row that has changed since it
 * was read is left alone.
 */
package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

// Highlights with their uid in dashed UUID form when stored as 32 hex characters.
private const val FEEDBACK_HIGHLIGHTS =
    "(SELECT highlights.*, CASE WHEN length(uid) = 32 THEN substr(uid,1,8) || '-' || substr(uid,9,4) || '-' || substr(uid,13,4) || '-' || substr(uid,17,4) || '-' || substr(uid,21,12) ELSE uid END AS wireUid FROM highlights)"

@Dao
interface ReaderSyncDao {
    @Query("SELECT * FROM reader_identity WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint LIMIT 1") suspend fun identity(endpoint: String, fingerprint: String): ReaderIdentityEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putIdentity(row: ReaderIdentityEntity)
    @Query("SELECT * FROM reader_identity_attempts WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint LIMIT 1") suspend fun identityAttempt(endpoint: String, fingerprint: String): ReaderIdentityAttemptEntity?
    @Query("SELECT * FROM reader_identity_attempts WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint LIMIT 1") fun identityAttemptBlocking(endpoint: String, fingerprint: String): ReaderIdentityAttemptEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun replaceIdentityAttempt(row: ReaderIdentityAttemptEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun replaceIdentityAttemptBlocking(row: ReaderIdentityAttemptEntity)
    // Keeps the later of the stored and the new rate limit, and never retries before it.
    @Transaction suspend fun putIdentityAttempt(row: ReaderIdentityAttemptEntity) {
        // The read and the replace run in one Room transaction, so a concurrent writer cannot slip
        // a different rate limit in between them.
        val current = identityAttempt(row.endpoint, row.tokenFingerprint)
        // Example: the stored row has rateLimitedUntil 5000 and the new row has 3000 with retryAt
        // 4000, so until is 5000 and the saved row gets retryAt 5000 and rateLimitedUntil 5000.
        val until = maxOf(current?.rateLimitedUntil ?: 0L, row.rateLimitedUntil)
        val next = row.copy(retryAt = maxOf(row.retryAt, until), rateLimitedUntil = until)
        replaceIdentityAttempt(next)
    }
    /**
     * Folds the rate limit into retryAt before zeroing it, so clearing the error never makes a
     * retry due earlier. Example: retryAt 1000 and rateLimitedUntil 4000 become retryAt 4000 and
     * rateLimitedUntil 0. When no row exists for the pair, nothing is inserted.
     */
    @Query("UPDATE reader_identity_attempts SET retryAt=MAX(retryAt, rateLimitedUntil), rateLimitedUntil=0, lastErrorCode=NULL, lastError=NULL, updatedAtMs=:now WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint") suspend fun clearIdentityAttempt(endpoint: String, fingerprint: String, now: Long = System.currentTimeMillis())
    @Query("SELECT * FROM reader_outbox WHERE partitionKey=:partitionKey AND kind=:kind AND entityUid=:uid AND state IN('queued','retrying','lease')") suspend fun pending(partitionKey: String, kind: String, uid: String): ReaderOutboxEntity?
    @Insert suspend fun putOutbox(row: ReaderOutboxEntity): Long
    /**
     * Counts non-bundle rows in any state except 'blocked'. Bound rows match when their
     * partitionKey equals the endpoint, and unbound rows match through their endpoint column.
     */
    @Query("SELECT COUNT(*) FROM reader_outbox WHERE kind!='bundle' AND state!='blocked' AND ((partitionKey!='ID_UNBOUND' AND partitionKey=:endpoint) OR (partitionKey='ID_UNBOUND' AND endpoint=:endpoint))") suspend fun pendingEndpointCount(endpoint: String): Int
    /**
     * Returns the row whatever its state.
     */
    @Query("SELECT * FROM reader_outbox WHERE id=:id") suspend fun pendingById(id: Long): ReaderOutboxEntity?
    @Query("DELETE FROM reader_outbox WHERE id=:id AND revision=:revision") suspend fun deleteIfRevision(id: Long, revision: Long): Int
    /**
     * This and the following post-send updates match on revision, so they change nothing if the
     * row's revision has moved on since it was read. Defer resets attemptCount to 0, unlike
     * failIfRevision.
     */
    @Query("UPDATE reader_outbox SET state='queued', attemptCount=0, nextRetryAtMs=:retryAt, lastError=NULL, lastErrorCode=NULL, leaseUntilMs=0 WHERE id=:id AND revision=:revision") suspend fun deferIfRevision(id: Long, revision: Long, retryAt: Long)
    /**
     * The Int result is 0 when the revision no longer matches. A 'blocked' row drops out of
     * dueForIdentity until one of the unblock queries requeues it.
     */
    @Query("UPDATE reader_outbox SET state='blocked', conflictJson=:json, lastError=:reason, leaseUntilMs=0 WHERE id=:id AND revision=:sentRevision") suspend fun blockConflict(id: Long, sentRevision: Long, reason: String, json: String): Int
    @Query("UPDATE reader_outbox SET state='blocked', baseMetadataJson=:json, lastError=:reason, leaseUntilMs=0 WHERE id=:id AND revision=:sentRevision") suspend fun blockMetadataConflict(id: Long, sentRevision: Long, reason: String, json: String): Int
    /**
     * Increments attemptCount and stores the optional error code. Both are left untouched when the
     * revision has changed.
     */
    @Query("UPDATE reader_outbox SET state='retrying', attemptCount=attemptCount+1, nextRetryAtMs=:retryAt, lastErrorCode=:code, lastError=:reason, leaseUntilMs=0 WHERE id=:id AND revision=:revision") suspend fun failIfRevision(id: Long, revision: Long, retryAt: Long, reason: String, code: String? = null): Int
    /**
     * Orders book rows first, then progress rows, then every other kind, with ties broken by id.
     * Example: ids 5 progress, 3 highlight and 7 book come back as 7, 5, 3. Rows in 'lease' are
     * selected again once nextRetryAtMs has passed, and leaseUntilMs is not checked here.
     */
    @Query("SELECT * FROM reader_outbox WHERE endpoint=:endpoint AND accountUid=:accountUid AND tokenFingerprint=:fingerprint AND state IN('queued','retrying','lease') AND nextRetryAtMs<=:now ORDER BY CASE kind WHEN 'book' THEN 0 WHEN 'progress' THEN 1 ELSE 2 END, id LIMIT :limit") suspend fun dueForIdentity(endpoint: String, accountUid: String, fingerprint: String, now: Long, limit: Int): List<ReaderOutboxEntity>
    /**
     * Has no ORDER BY, so which 50 rows come back is unspecified.
     */
    @Query("SELECT * FROM reader_outbox WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint AND accountUid=:accountUid AND state='blocked' LIMIT :limit") suspend fun blockedForIdentity(endpoint: String, accountUid: String, fingerprint: String, limit: Int = 50): List<ReaderOutboxEntity>
    @Query("SELECT COUNT(*) FROM reader_outbox WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint AND accountUid=:accountUid AND state='blocked'") suspend fun blockedCountForIdentity(endpoint: String, accountUid: String, fingerprint: String): Int
    /**
     * Counts across every identity. As a Flow, it emits again whenever reader_outbox changes.
     */
    @Query("SELECT COUNT(*) FROM reader_outbox WHERE state='blocked'") fun observeBlockedCount(): kotlinx.coroutines.flow.Flow<Int>
    /**
     * Requeues by id whatever the current state and bumps revision, so revision-guarded updates
     * holding the old revision no longer apply.
     */
    @Query("UPDATE reader_outbox SET state='queued', attemptCount=0, nextRetryAtMs=0, lastError=NULL, lastErrorCode=NULL, leaseUntilMs=0, revision=revision+1 WHERE id=:id") suspend fun unblock(id: Long)
    /**
     * Clears the denial for every book in the partition.
     */
    @Query("UPDATE reader_progress_counters SET capabilityDeniedUntilMs=0 WHERE partitionKey=:key") suspend fun resumeProgressCapability(key: String)
    /**
     * Only the blocked 'book' row whose entityUid equals the hash is requeued.
     */
    @Query("UPDATE reader_outbox SET state='queued', attemptCount=0, nextRetryAtMs=0, lastError=NULL, lastErrorCode=NULL, leaseUntilMs=0, revision=revision+1 WHERE partitionKey=:partitionKey AND kind='book' AND entityUid=:hash AND state='blocked'") suspend fun unblockBookDependents(partitionKey: String, hash: String)
    /**
     * Returns 0 when the id is outside the partition or is not blocked.
     */
    @Query("UPDATE reader_outbox SET state='queued', attemptCount=0, nextRetryAtMs=0, lastError=NULL, lastErrorCode=NULL, leaseUntilMs=0, revision=revision+1 WHERE id=:id AND partitionKey=:partitionKey AND state='blocked'") suspend fun retryBlocked(id: Long, partitionKey: String): Int
    /**
     * Matches on endpoint and accountUid only, ignoring tokenFingerprint and partition.
     */
    @Query("UPDATE reader_outbox SET state='queued', attemptCount=0, nextRetryAtMs=0, lastError=NULL, lastErrorCode=NULL, leaseUntilMs=0, revision=revision+1 WHERE endpoint=:endpoint AND accountUid=:accountUid AND state='blocked'") suspend fun unblockAuth(endpoint: String, accountUid: String)
    /**
     * Leaves attemptCount, revision and 'lease' rows alone. Setting nextRetryAtMs to now lets
     * dueForIdentity with the same now pick these rows up.
     */
    @Query("UPDATE reader_outbox SET state='queued', nextRetryAtMs=:now, leaseUntilMs=0 WHERE endpoint=:endpoint AND accountUid=:accountUid AND state IN('queued','retrying')") suspend fun readyForManualSync(endpoint: String, accountUid: String, now: Long)
    @Query("SELECT * FROM reader_outbox WHERE partitionKey='ID_UNBOUND' AND endpoint=:endpoint AND tokenFingerprint=:fingerprint") suspend fun unbound(endpoint: String, fingerprint: String): List<ReaderOutboxEntity>
    /**
     * COALESCE turns the NULL of an empty MIN into 0, so 0 means either that nothing is pending or
     * that the earliest retry time is 0. Rows in 'lease' are not considered.
     */
    @Query("SELECT COALESCE(MIN(nextRetryAtMs), 0) FROM reader_outbox WHERE endpoint=:endpoint AND accountUid=:accountUid AND tokenFingerprint=:fingerprint AND state IN('queued','retrying')") suspend fun nextDueAt(endpoint: String, accountUid: String, fingerprint: String): Long
    @Query("SELECT COALESCE(MIN(nextRetryAtMs), 0) FROM reader_outbox WHERE partitionKey='ID_UNBOUND' AND endpoint=:endpoint AND tokenFingerprint=:fingerprint AND state IN('queued','retrying')") suspend fun nextDueAtUnresolved(endpoint: String, fingerprint: String): Long
    /**
     * ABORT makes a duplicate key throw instead of overwriting, so the first claim stands. On
     * success the call returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun claimBook(row: ReaderBookOwnerEntity): Long
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun claimHighlight(row: ReaderHighlightOwnerEntity): Long
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun claimInitialAccount(row: ReaderInitialAccountEntity): Long
    /**
     * Reads the single row whose seed is 0.
     */
    @Query("SELECT * FROM reader_initial_account WHERE seed=0 LIMIT 1") suspend fun initialAccount(): ReaderInitialAccountEntity?
    @Query("UPDATE reader_initial_account SET endpoint=:to WHERE seed=0 AND endpoint=:from") suspend fun moveInitialAccount(from: String, to: String)
    @Query("SELECT * FROM reader_book_owner WHERE localFileHash=:hash LIMIT 1") suspend fun bookOwner(hash: String): ReaderBookOwnerEntity?
    @Query("SELECT * FROM reader_highlight_owner WHERE highlightUid=:uid LIMIT 1") suspend fun highlightOwner(uid: String): ReaderHighlightOwnerEntity?
    @Query("UPDATE reader_book_owner SET endpoint=:to WHERE endpoint=:from") suspend fun moveBookOwner(from: String, to: String)
    /**
     * Rekeys every highlight owner on the old endpoint.
     */
    @Query("UPDATE reader_highlight_owner SET endpoint=:to WHERE endpoint=:from") suspend fun moveHighlightOwner(from: String, to: String)
    /**
     * Unlike the owner moves, this only rekeys segments belonging to the given account.
     */
    @Query("UPDATE reader_segments SET partitionKey=:to WHERE partitionKey=:from AND accountUid=:accountUid") suspend fun moveSegments(from: String, to: String, accountUid: String)
    @Query("UPDATE reader_book_owner SET backfilledForPartition=:partitionKey WHERE localFileHash=:hash") suspend fun markBackfilled(hash: String, partitionKey: String)
    /**
     * The key is compared against the identity's endpoint column.
     */
    @Query("UPDATE reader_identity SET initialBackfillCompleted=1 WHERE endpoint=:key") suspend fun completeInitialBackfill(key: String)
    /**
     * Returns at most 100 unfinished acks, in no defined order, as do the other status listings
     * below.
     */
    @Query("SELECT * FROM reader_ack_ledger WHERE partitionKey=:key AND state!='done' LIMIT 100") suspend fun statusAcks(key: String): List<ReaderAckEntity>
    @Query("SELECT * FROM reader_book_owner LIMIT 100") suspend fun statusBookOwners(): List<ReaderBookOwnerEntity>
    @Query("SELECT * FROM reader_highlight_owner LIMIT 100") suspend fun statusHighlightOwners(): List<ReaderHighlightOwnerEntity>
    @Query("SELECT * FROM reader_progress WHERE partitionKey=:key LIMIT 100") suspend fun progressForPartition(key: String): List<ReaderProgressEntity>
    @Query("SELECT * FROM reader_progress WHERE partitionKey=:key AND localFileHash=:hash") suspend fun progressForBook(key: String, hash: String): List<ReaderProgressEntity>
    /**
     * Includes unbound segments alongside those of the given partition.
     */
    @Query("SELECT * FROM reader_segments WHERE partitionKey IN(:key,'ID_UNBOUND') LIMIT 100") suspend fun segmentsForPartition(key: String): List<ReaderSegmentEntity>
    /**
     * unboundKey defaults to key, so by default this adds nothing beyond the IN list.
     */
    @Query("SELECT * FROM reader_outbox WHERE partitionKey IN(:key,'ID_UNBOUND') OR partitionKey=:unboundKey LIMIT 100") suspend fun statusRows(key: String, unboundKey: String = key): List<ReaderOutboxEntity>
    @Query("SELECT pendingBookHash FROM reader_progress_counters WHERE partitionKey=:partitionKey AND pendingBookHash IS NOT NULL") suspend fun pendingBookHashes(partitionKey: String): List<String>
    /**
     * The uid argument is matched against localFileHash.
     */
    @Query("SELECT * FROM reader_progress_counters WHERE partitionKey=:key AND localFileHash=:uid LIMIT 1") suspend fun progressCounter(key: String, uid: String): ReaderProgressCounterEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putProgressCounter(row: ReaderProgressCounterEntity)

    /**
     * REPLACE overwrites any row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putProgress(row: ReaderProgressEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putSegment(row: ReaderSegmentEntity)
    /**
     * Lists open segments from every partition.
     */
    @Query("SELECT * FROM reader_segments WHERE terminal=0") suspend fun openSegments(): List<ReaderSegmentEntity>
    /**
     * ABORT makes a second ack for the same key throw, so callers check ack or call deleteAck
     * first.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun putAck(row: ReaderAckEntity)

    @Query("SELECT * FROM reader_segments WHERE segmentUid=:uid LIMIT 1") suspend fun segment(uid: String): ReaderSegmentEntity?
    @Query("SELECT * FROM reader_ack_ledger WHERE partitionKey=:partitionKey AND kind=:kind AND entityUid=:uid LIMIT 1") suspend fun ack(partitionKey: String, kind: String, uid: String): ReaderAckEntity?
    @Query("DELETE FROM reader_ack_ledger WHERE partitionKey=:partitionKey AND kind=:kind AND entityUid=:uid") suspend fun deleteAck(partitionKey: String, kind: String, uid: String)
    /**
     * Zeroes the pending deltas, terminalKind, lastReadAtMs and syncedPercentDelta but keeps the
     * row and capabilityDeniedUntilMs. It does nothing when no counter row exists.
     */
    @Query("UPDATE reader_progress_counters SET pendingBookHash=NULL, pendingForwardDeltaMs=0, pendingBackwardDeltaMs=0, pendingFirstReadAtMs=0, pendingLastReadAtMs=0, pendingPercentDelta=0, pendingEarliestStartedAtMs=0, pendingLatestEndedAtMs=0, pendingReadingSessionUid=NULL, pendingReadingSessionLastActiveAtMs=0, terminalKind=NULL, lastReadAtMs=0, syncedPercentDelta=0 WHERE partitionKey=:key AND localFileHash=:hash") suspend fun clearProgressForBook(key: String, hash: String)
    /**
     * An anti-join that returns every highlight with no feedback row in the partition for its
     * wireUid. Example: uid 0123456789abcdef0123456789abcdef has the wireUid
     * 01234567-89ab-cdef-0123-456789abcdef, so dashed and undashed forms compare equal.
     */
    @Query("SELECT highlights.wireUid AS highlightUid, highlights.localFileHash AS bookHash FROM $FEEDBACK_HIGHLIGHTS AS highlights LEFT JOIN reader_feedback_candidates AS feedback ON feedback.partitionKey=:key AND feedback.confirmedUid=highlights.wireUid WHERE feedback.id IS NULL") suspend fun feedbackCandidates(key: String): List<ReaderFeedbackCandidate>
    @Query("SELECT * FROM reader_feedback_candidates WHERE partitionKey=:key AND confirmedUid=:uid LIMIT 1") suspend fun feedback(key: String, uid: String): ReaderFeedbackEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putFeedback(row: ReaderFeedbackEntity)
    @Query("DELETE FROM reader_feedback_candidates WHERE partitionKey=:key AND confirmedUid=:uid") suspend fun deleteFeedback(key: String, uid: String)
    /**
     * Deletion records hold the 32-character form. A dashed uid is matched after its dashes are
     * cut out by taking characters 1-8, 10-13, 15-18, 20-23 and 25 onward. The result is true when
     * a highlight with this wireUid and book hash has no deletion record.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM $FEEDBACK_HIGHLIGHTS AS highlights LEFT JOIN reader_local_deletions AS deletions ON (length(highlights.uid)=32 AND deletions.uid=highlights.uid) OR (length(highlights.uid)!=32 AND deletions.uid=substr(highlights.uid,1,8)||substr(highlights.uid,10,4)||substr(highlights.uid,15,4)||substr(highlights.uid,20,4)||substr(highlights.uid,25)) WHERE highlights.wireUid=:uid AND highlights.localFileHash=:hash AND deletions.uid IS NULL)") suspend fun hasActiveFeedbackHighlight(key: String, uid: String, hash: String): Boolean
    /**
     * Also requires the uid to be 32 characters or, failing that, to have exactly 12 hex digits
     * from character 25 on. A dashed 36-character uid passes this check, because the GLOB has
     * twelve classes and no wildcard.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM $FEEDBACK_HIGHLIGHTS AS highlights LEFT JOIN reader_local_deletions AS deletions ON (length(highlights.uid)=32 AND deletions.uid=highlights.uid) OR (length(highlights.uid)!=32 AND deletions.uid=substr(highlights.uid,1,8)||substr(highlights.uid,10,4)||substr(highlights.uid,15,4)||substr(highlights.uid,20,4)||substr(highlights.uid,25)) WHERE highlights.bookId=:bookId AND deletions.uid IS NULL AND (length(highlights.uid)=32 OR substr(highlights.uid,25) GLOB '[0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f]'))") suspend fun hasOwnedHighlightForBook(key: String, bookId: Long): Boolean
    /**
     * Limits the rows to the partitions of this endpoint and fingerprint, to the book hashes of
     * the given book's highlights, and to the 'published' state, ordered by id. The Flow emits
     * again when the queried tables change.
     */
    @Query("SELECT * FROM reader_feedback_candidates WHERE partitionKey IN(SELECT partitionKey FROM reader_identity WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint) AND bookHash IN(SELECT localFileHash FROM highlights WHERE bookId=:bookId) AND state='published' ORDER BY id") fun observeCurrentFeedback(endpoint: String, fingerprint: String, bookId: Long): kotlinx.coroutines.flow.Flow<List<ReaderFeedbackEntity>>
}
