/*
 * Persists the reader sync state in Room: per-endpoint identities and their retry or rate-limit
 * records, an outbox of pending changes, ownership claims, progress counters, segments, an ack
 * ledger and feedback candidates. An outbox row is blocked while blockedReason is set, and due
 * when unblocked with both dueAt and retryAt passed. Rows not yet tied to an identity sit under
 * the target's unbound key 'pending:<endpoint>:<fingerprint>', and the move* queries later rekey
 * rows from one partition to another.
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
    @Query("SELECT * FROM reader_identity_attempt WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint LIMIT 1") suspend fun identityAttempt(endpoint: String, fingerprint: String): ReaderIdentityAttemptEntity?
    @Query("SELECT * FROM reader_identity_attempt WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint LIMIT 1") fun identityAttemptBlocking(endpoint: String, fingerprint: String): ReaderIdentityAttemptEntity?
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
    @Query("UPDATE reader_identity_attempt SET retryAt=MAX(retryAt, rateLimitedUntil), rateLimitedUntil=0, blockedReason=NULL WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint") suspend fun clearIdentityAttempt(endpoint: String, fingerprint: String)
    /**
     * The one outbox row of this key (the unique index allows one), blocked or not, so a re-enqueue
     * sees its block and updates it in place.
     */
    @Query("SELECT * FROM reader_outbox WHERE partitionKey=:partitionKey AND kind=:kind AND entityUid=:uid") suspend fun pending(partitionKey: String, kind: String, uid: String): ReaderOutboxEntity?
    /**
     * REPLACE, since callers write a row read back (same id) to update it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putOutbox(row: ReaderOutboxEntity): Long
    /** Same as [putOutbox]; the name ReaderProgressSync uses. */
    suspend fun putPending(row: ReaderOutboxEntity): Long = putOutbox(row)
    /**
     * Counts non-bundle rows that are not blocked (blockedReason NULL), bound or unbound, queued
     * for this endpoint.
     */
    @Query("SELECT COUNT(*) FROM reader_outbox WHERE kind!='bundle' AND blockedReason IS NULL AND endpoint=:endpoint") suspend fun pendingEndpointCount(endpoint: String): Int
    /**
     * Returns the row whatever its state.
     */
    @Query("SELECT * FROM reader_outbox WHERE id=:id") suspend fun pendingById(id: Long): ReaderOutboxEntity?
    @Query("DELETE FROM reader_outbox WHERE id=:id AND revision=:revision") suspend fun deleteIfRevision(id: Long, revision: Long): Int
    /**
     * This and the following post-send updates match on revision, so they change nothing if the
     * row's revision has moved on since it was read. Defer resets attempts to 0, unlike
     * failIfRevision.
     */
    @Query("UPDATE reader_outbox SET attempts=0, retryAt=:retryAt, blockedReason=NULL, blockedCode=NULL WHERE id=:id AND revision=:revision") suspend fun deferIfRevision(id: Long, revision: Long, retryAt: Long)
    /**
     * The Int result is 0 when the revision no longer matches. A blocked row (blockedReason set)
     * drops out of dueForIdentity until one of the unblock queries requeues it.
     */
    @Query("UPDATE reader_outbox SET blockedReason=:reason, blockedCode='conflict', conflictJson=:json WHERE id=:id AND revision=:sentRevision") suspend fun blockConflict(id: Long, sentRevision: Long, reason: String, json: String): Int
    @Query("UPDATE reader_outbox SET blockedReason=:reason, conflictJson=:json WHERE id=:id AND revision=:sentRevision") suspend fun blockMetadataConflict(id: Long, sentRevision: Long, reason: String, json: String): Int
    /**
     * Increments attempts and stores the optional error code in blockedCode; the row stays unblocked
     * (blockedReason NULL), and the reason has no column to keep it. Both are left untouched when
     * the revision has changed.
     */
    @Query("UPDATE reader_outbox SET attempts=attempts+1, retryAt=:retryAt, blockedCode=:code, blockedReason=NULL WHERE id=:id AND revision=:revision") suspend fun failCodeIfRevision(id: Long, revision: Long, retryAt: Long, code: String?): Int
    suspend fun failIfRevision(id: Long, revision: Long, retryAt: Long, reason: String?, code: String? = null): Int =
        failCodeIfRevision(id, revision, retryAt, code)
    /**
     * Orders book rows first, then progress rows, then every other kind, with ties broken by id.
     * Example: ids 5 progress, 3 highlight and 7 book come back as 7, 5, 3. A row is due when it is
     * not blocked and both its dueAt and retryAt have passed.
     */
    @Query("SELECT * FROM reader_outbox WHERE endpoint=:endpoint AND accountUid=:accountUid AND tokenFingerprint=:fingerprint AND blockedReason IS NULL AND MAX(dueAt, retryAt)<=:now ORDER BY CASE kind WHEN 'book' THEN 0 WHEN 'progress' THEN 1 ELSE 2 END, id LIMIT :limit") suspend fun dueForIdentity(endpoint: String, accountUid: String, fingerprint: String, now: Long, limit: Int): List<ReaderOutboxEntity>
    /**
     * Has no ORDER BY, so which 50 rows come back is unspecified. A null accountUid (no identity
     * yet) lists the unbound rows.
     */
    @Query("SELECT * FROM reader_outbox WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint AND accountUid IS :accountUid AND blockedReason IS NOT NULL LIMIT :limit") suspend fun blockedForIdentity(endpoint: String, accountUid: String?, fingerprint: String, limit: Int = 50): List<ReaderOutboxEntity>
    @Query("SELECT COUNT(*) FROM reader_outbox WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint AND accountUid=:accountUid AND blockedReason IS NOT NULL") suspend fun blockedCountForIdentity(endpoint: String, accountUid: String, fingerprint: String): Int
    /**
     * Counts across every identity. As a Flow, it emits again whenever reader_outbox changes.
     */
    @Query("SELECT COUNT(*) FROM reader_outbox WHERE blockedReason IS NOT NULL") fun observeBlockedCount(): kotlinx.coroutines.flow.Flow<Int>
    /**
     * Requeues by id whatever the current state and bumps revision, so revision-guarded updates
     * holding the old revision no longer apply.
     */
    @Query("UPDATE reader_outbox SET blockedReason=NULL, blockedCode=NULL, attempts=0, retryAt=0, revision=revision+1 WHERE id=:id") suspend fun unblock(id: Long)
    /**
     * Requeues every row of the partition that a progress-capability denial blocked.
     */
    @Query("UPDATE reader_outbox SET blockedReason=NULL, blockedCode=NULL, attempts=0, retryAt=0 WHERE partitionKey=:key AND blockedCode='progress_capability'") suspend fun resumeProgressCapability(key: String)
    /**
     * Requeues the rows of this book that waited for the book to be registered (code
     * 'book_dependency').
     */
    @Query("UPDATE reader_outbox SET blockedReason=NULL, blockedCode=NULL, attempts=0, retryAt=0, revision=revision+1 WHERE partitionKey=:partitionKey AND kind!='book' AND fileSha256=:hash AND blockedCode='book_dependency'") suspend fun unblockBookDependents(partitionKey: String, hash: String)
    /**
     * Returns 0 when the id is outside the partition or is not blocked.
     */
    @Query("UPDATE reader_outbox SET blockedReason=NULL, blockedCode=NULL, attempts=0, retryAt=0, revision=revision+1 WHERE id=:id AND partitionKey=:partitionKey AND blockedReason IS NOT NULL") suspend fun retryBlocked(id: Long, partitionKey: String): Int
    /**
     * Requeues the rows a rejected token blocked (code 'auth'); matches on endpoint and accountUid only,
     * ignoring tokenFingerprint and partition.
     */
    @Query("UPDATE reader_outbox SET blockedReason=NULL, blockedCode=NULL, attempts=0, retryAt=0, revision=revision+1 WHERE endpoint=:endpoint AND accountUid=:accountUid AND blockedReason IS NOT NULL AND blockedCode='auth'") suspend fun unblockAuth(endpoint: String, accountUid: String)
    /**
     * Leaves attempts, revision and blocked rows alone. Setting retryAt (and a later dueAt) to now
     * lets dueForIdentity with the same now pick these rows up.
     */
    @Query("UPDATE reader_outbox SET retryAt=:now, dueAt=MIN(dueAt, :now) WHERE endpoint=:endpoint AND accountUid=:accountUid AND blockedReason IS NULL") suspend fun readyForManualSync(endpoint: String, accountUid: String, now: Long)
    /**
     * Rows not yet tied to an account sit under the target's unbound key 'pending:<endpoint>:<fingerprint>'.
     */
    @Query("SELECT * FROM reader_outbox WHERE partitionKey='pending:'||endpoint||':'||tokenFingerprint AND endpoint=:endpoint AND tokenFingerprint=:fingerprint") suspend fun unbound(endpoint: String, fingerprint: String): List<ReaderOutboxEntity>
    /**
     * The earliest time an unblocked row is due (the later of dueAt and retryAt); null when
     * nothing is pending.
     */
    @Query("SELECT MIN(MAX(dueAt, retryAt)) FROM reader_outbox WHERE endpoint=:endpoint AND accountUid=:accountUid AND tokenFingerprint=:fingerprint AND blockedReason IS NULL") suspend fun nextDueAt(endpoint: String, accountUid: String, fingerprint: String): Long?
    @Query("SELECT MIN(MAX(dueAt, retryAt)) FROM reader_outbox WHERE partitionKey='pending:'||endpoint||':'||tokenFingerprint AND endpoint=:endpoint AND tokenFingerprint=:fingerprint AND blockedReason IS NULL") suspend fun nextDueAtUnresolved(endpoint: String, fingerprint: String): Long?
    /**
     * IGNORE skips a duplicate key instead of overwriting, so the first claim stands and callers
     * read the owner back. On success the call returns the new rowid, otherwise -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun claimBook(row: ReaderBookOwnerEntity): Long
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun claimHighlight(row: ReaderHighlightOwnerEntity): Long
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun claimInitialAccount(row: ReaderInitialAccountEntity): Long
    /**
     * Reads the single row, whose id is 1.
     */
    @Query("SELECT * FROM reader_initial_account WHERE id=1 LIMIT 1") suspend fun initialAccount(): ReaderInitialAccountEntity?
    @Query("UPDATE reader_initial_account SET partitionKey=:to WHERE id=1 AND partitionKey=:from") suspend fun moveInitialAccount(from: String, to: String)
    @Query("SELECT * FROM reader_book_owner WHERE fileSha256=:hash LIMIT 1") suspend fun bookOwner(hash: String): ReaderBookOwnerEntity?
    @Query("SELECT * FROM reader_highlight_owner WHERE highlightUid=:uid LIMIT 1") suspend fun highlightOwner(uid: String): ReaderHighlightOwnerEntity?
    @Query("UPDATE reader_book_owner SET partitionKey=:to WHERE partitionKey=:from") suspend fun moveBookOwner(from: String, to: String)
    /**
     * Rekeys every highlight owner on the old partition.
     */
    @Query("UPDATE reader_highlight_owner SET partitionKey=:to WHERE partitionKey=:from") suspend fun moveHighlightOwner(from: String, to: String)
    /**
     * Unlike the owner moves, this only rekeys segments belonging to the given account, or to no
     * account yet (unbound segments have accountUid NULL), which then take the account.
     */
    @Query("UPDATE reader_segments SET partitionKey=:to, accountUid=:accountUid WHERE partitionKey=:from AND (accountUid IS NULL OR accountUid=:accountUid)") suspend fun moveSegments(from: String, to: String, accountUid: String)
    @Query("UPDATE reader_book_owner SET backfilled=1 WHERE fileSha256=:hash AND partitionKey=:partitionKey") suspend fun markBackfilled(hash: String, partitionKey: String)
    /**
     * The key is compared against the initial account's partitionKey.
     */
    @Query("UPDATE reader_initial_account SET backfillCompleted=1 WHERE partitionKey=:key") suspend fun completeInitialBackfill(key: String)
    /**
     * Returns at most 100 acks of the partition, in no defined order, as do the other status
     * listings below.
     */
    @Query("SELECT * FROM reader_ack WHERE partitionKey=:key LIMIT 100") suspend fun statusAcks(key: String): List<ReaderAckEntity>
    @Query("SELECT * FROM reader_book_owner LIMIT 100") suspend fun statusBookOwners(): List<ReaderBookOwnerEntity>
    @Query("SELECT * FROM reader_highlight_owner LIMIT 100") suspend fun statusHighlightOwners(): List<ReaderHighlightOwnerEntity>
    @Query("SELECT * FROM reader_progress WHERE partitionKey=:key LIMIT 100") suspend fun progressForPartition(key: String): List<ReaderProgressEntity>
    @Query("SELECT * FROM reader_progress WHERE partitionKey=:key AND fileSha256=:hash") suspend fun progressForBook(key: String, hash: String): List<ReaderProgressEntity>
    /**
     * Includes the unbound segments of the given partition's target (under its 'pending:' key)
     * alongside those of the given partition.
     */
    @Query("SELECT * FROM reader_segments WHERE (partitionKey=:key OR (partitionKey='pending:'||endpoint||':'||tokenFingerprint AND EXISTS(SELECT 1 FROM reader_identity AS identity WHERE identity.endpoint=reader_segments.endpoint AND identity.tokenFingerprint=reader_segments.tokenFingerprint AND 'account:'||identity.endpoint||':'||identity.accountUid=:key))) LIMIT 100") suspend fun segmentsForPartition(key: String): List<ReaderSegmentEntity>
    /**
     * unboundKey defaults to key, so by default this lists the one partition.
     */
    @Query("SELECT * FROM reader_outbox WHERE partitionKey IN(:key,:unboundKey) LIMIT 100") suspend fun statusRows(key: String, unboundKey: String = key): List<ReaderOutboxEntity>
    /**
     * Hashes of the partition's books whose legacy backfill has not run yet.
     */
    @Query("SELECT fileSha256 FROM reader_book_owner WHERE partitionKey=:partitionKey AND backfilled=0") suspend fun pendingBookHashes(partitionKey: String): List<String>
    /**
     * The uid argument is matched against entityUid.
     */
    @Query("SELECT * FROM reader_progress_counters WHERE partitionKey=:key AND entityUid=:uid LIMIT 1") suspend fun progressCounter(key: String, uid: String): ReaderProgressCounterEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putProgressCounter(row: ReaderProgressCounterEntity)

    /**
     * REPLACE overwrites any row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putProgress(row: ReaderProgressEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putSegment(row: ReaderSegmentEntity)
    /**
     * Lists open segments (endedAtMs NULL) from every partition.
     */
    @Query("SELECT * FROM reader_segments WHERE endedAtMs IS NULL") suspend fun openSegments(): List<ReaderSegmentEntity>
    /**
     * REPLACE, since callers write back a copy of the stored ack to update it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putAck(row: ReaderAckEntity)

    @Query("SELECT * FROM reader_segments WHERE uid=:uid LIMIT 1") suspend fun segment(uid: String): ReaderSegmentEntity?
    @Query("SELECT * FROM reader_ack WHERE partitionKey=:partitionKey AND kind=:kind AND entityUid=:uid LIMIT 1") suspend fun ack(partitionKey: String, kind: String, uid: String): ReaderAckEntity?
    @Query("DELETE FROM reader_ack WHERE partitionKey=:partitionKey AND kind=:kind AND entityUid=:uid") suspend fun deleteAck(partitionKey: String, kind: String, uid: String)
    /**
     * Drops the stored progress of every device for this book in the partition; the revision
     * counters stay.
     */
    @Query("DELETE FROM reader_progress WHERE partitionKey=:key AND fileSha256=:hash") suspend fun clearProgressForBook(key: String, hash: String)
    /**
     * Every highlight of a hashed book, with the version of its feedback row in the partition
     * (null when it has none), matched on wireUid. Example: uid 0123456789abcdef0123456789abcdef
     * has the wireUid 01234567-89ab-cdef-0123-456789abcdef, so dashed and undashed forms compare
     * equal.
     */
    @Query("SELECT highlights.wireUid AS highlightUid, books.contentHash AS fileSha256, feedback.version AS version FROM $FEEDBACK_HIGHLIGHTS AS highlights JOIN books ON books.id=highlights.bookId AND books.contentHash IS NOT NULL LEFT JOIN reader_feedback AS feedback ON feedback.partitionKey=:key AND feedback.highlightUid=highlights.wireUid") suspend fun feedbackCandidates(key: String): List<ReaderFeedbackCandidate>
    @Query("SELECT * FROM reader_feedback WHERE partitionKey=:key AND highlightUid=:uid LIMIT 1") suspend fun feedback(key: String, uid: String): ReaderFeedbackEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putFeedback(row: ReaderFeedbackEntity)
    @Query("DELETE FROM reader_feedback WHERE partitionKey=:key AND highlightUid=:uid") suspend fun deleteFeedback(key: String, uid: String)
    /**
     * True when a live (not deleted) highlight with this wireUid sits in the book with this hash.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM $FEEDBACK_HIGHLIGHTS AS highlights JOIN books ON books.id=highlights.bookId WHERE highlights.wireUid=:uid AND books.contentHash=:hash AND highlights.deletedAt IS NULL)") suspend fun hasActiveHighlight(uid: String, hash: String): Boolean
    suspend fun hasActiveFeedbackHighlight(key: String, uid: String, hash: String): Boolean = hasActiveHighlight(uid, hash)
    /**
     * Also requires the uid to be 32 characters or, failing that, to have exactly 12 hex digits
     * from character 25 on. A dashed 36-character uid passes this check, because the GLOB has
     * twelve classes and no wildcard.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM $FEEDBACK_HIGHLIGHTS AS highlights WHERE highlights.bookId=:bookId AND highlights.deletedAt IS NULL AND (length(highlights.uid)=32 OR substr(highlights.uid,25) GLOB '[0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f][0-9A-Fa-f]'))") suspend fun hasWellFormedHighlightForBook(bookId: Long): Boolean
    suspend fun hasOwnedHighlightForBook(key: String, bookId: Long): Boolean = hasWellFormedHighlightForBook(bookId)
    /**
     * Limits the rows to the account partitions ('account:<endpoint>:<accountUid>') of this
     * endpoint and fingerprint and to the given book's hash (every book's when bookId is not
     * positive, as for the global highlights tab), in insertion order. The Flow emits
     * again when the queried tables change.
     */
    @Query("SELECT * FROM reader_feedback WHERE partitionKey IN(SELECT 'account:'||endpoint||':'||accountUid FROM reader_identity WHERE endpoint=:endpoint AND tokenFingerprint=:fingerprint) AND fileSha256 IN(SELECT contentHash FROM books WHERE id=:bookId OR :bookId<=0) ORDER BY rowid") fun observeCurrentFeedback(endpoint: String, fingerprint: String, bookId: Long): kotlinx.coroutines.flow.Flow<List<ReaderFeedbackEntity>>
}
