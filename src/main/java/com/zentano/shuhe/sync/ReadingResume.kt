/*
 * Chooses a saved reading position to resume a book from before it opens, drawing candidates from
 * a local cache, a reader sync target and a DAV store. beforeOpen first tries cached candidates
 * alone. Only when none is chosen does it run the reader and DAV lookups in parallel on the app
 * scope, then re-run the selection over the fresh and cached results. Every selection is abandoned
 * if stored local progress has changed since the baseline was read, so a position reached
 * meanwhile is not replaced. apply and undo each run inside one Room transaction.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.ShuheApp
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal object ReadingResume {
    suspend fun beforeOpen(
        context: Context,
        bookId: Long,
        positionPpm: (spine: Int, offset: Int) -> Int?,
    ): ResumeCandidate? {
        val app = context.applicationContext
        val database = ShuheDatabase.get(app)
        // A book with no content hash gets null straight away, before any lookups run.
        val book = database.bookDao().findById(bookId) ?: return null
        val hash = book.contentHash ?: return null
        val baseline = database.progressDao().find(bookId)
        val cached = cached(context, bookId, hash, baseline)
        // A cached winner returns early and the reader and DAV jobs are never started.
        select(context, bookId, hash, baseline, cached, positionPpm)?.let { return it }
        // These jobs run on ShuheApp.appScope rather than as children of the caller, so the
        // finally block cancels any still running when beforeOpenCandidates returns or throws,
        // including on caller cancellation.
        val readerJob = ShuheApp.appScope.async(Dispatchers.IO) {
            readerResumeCandidates(app, hash, bookId, baseline)
        }
        val davJob = ShuheApp.appScope.async(Dispatchers.IO) {
            davResumeCandidates(app, bookId, hash, baseline)
        }
        val fresh = try {
            coroutineScope { beforeOpenCandidates(readerJob, davJob) }
        } finally {
            if (!readerJob.isCompleted) readerJob.cancel()
            if (!davJob.isCompleted) davJob.cancel()
        }
        return select(
            context,
            bookId,
            hash,
            baseline,
            fresh + cached(context, bookId, hash, baseline),
            positionPpm,
        )
    }

    internal suspend fun cached(
        context: Context,
        bookId: Long,
        hash: String,
        baseline: ProgressEntity?,
    ): List<ResumeCandidate> = withContext(Dispatchers.IO) {
        cachedResumeCandidates(context, hash, baseline, bookId)
    }

    private suspend fun select(
        context: Context,
        bookId: Long,
        hash: String,
        baseline: ProgressEntity?,
        candidates: List<ResumeCandidate>,
        positionPpm: (spine: Int, offset: Int) -> Int?,
    ): ResumeCandidate? {
        val database = ShuheDatabase.get(context)
        // If progress was saved after the baseline was read, nothing is chosen.
        if (!sameLocal(database.progressDao().find(bookId), baseline)) return null
        val now = System.currentTimeMillis()
        // positionPpm gives parts per million, so 250000 becomes percent 0.25, and candidates it
        // cannot place are dropped. distinctBy after the descending sort keeps the newest
        // candidate per position. The winner must differ from the baseline position and be newer
        // than it by the skew: with updatedAt 1000, a DAV candidate at 5500 is rejected because it
        // needs more than 6000, while a reader candidate at 1001 passes.
        return candidates
            // Candidates stamped more than a day in the future are ignored.
            .filter { current(context, it) && it.observedAt <= now + 86_400_000L }
            .mapNotNull { candidate ->
                positionPpm(candidate.spine, candidate.offset)?.let { candidate.copy(percent = it / 1_000_000f) }
            }
            .sortedByDescending { it.observedAt }
            .distinctBy { it.spine to it.offset }
            .maxByOrNull { it.observedAt }
            ?.takeIf { candidate ->
                baseline == null || (
                    (candidate.spine != baseline.spineIndex || candidate.offset != baseline.charOffset) &&
                        candidate.observedAt > baseline.updatedAt + clockSkew(candidate)
                    )
            }
            ?.let { candidate ->
                // DAV candidates carry no reader target or partition.
                if (candidate.readerTarget == null) return@let candidate
                // Reader candidates get the currently configured target, and their partition is
                // null when that target has no stored account identity.
                val target = ReaderTargets.configured(context)
                val uid = target
                    ?.let { database.readerSyncDao().identity(it.endpoint, it.fingerprint)?.accountUid }
                candidate.copy(
                    readerTarget = target,
                    partition = target?.takeIf { uid != null }?.accountKey(uid!!),
                )
            }
    }

    // Compares local progress while ignoring the sync bookkeeping fields.
    internal fun sameLocal(actual: ProgressEntity?, baseline: ProgressEntity?): Boolean =
        actual?.copy(sourceKey = null) ==
            baseline?.copy(sourceKey = null)

    // DAV candidates must be newer than the local position by a small margin.
    private fun clockSkew(candidate: ResumeCandidate): Long =
        if (candidate.readerTarget == null) 5_000L else 0L

    /**
     * Checks that a candidate still matches current state. With checkEligibility, its pull receipt
     * must equal the stored one, and DAV pulls must also match the current scope key. DAV
     * candidates then need sync and progress enabled and a matching fingerprint. Reader candidates
     * need the same target, a known account and an equal partition.
     */
    internal suspend fun current(
        context: Context,
        candidate: ResumeCandidate,
        checkEligibility: Boolean = true,
    ): Boolean {
        if (checkEligibility) candidate.pullReceipt?.let { pull ->
            val database = ShuheDatabase.get(context)
            val current = database.syncPullReceiptDao().find(pull.source, pull.scopeKey, pull.fileSha256)
            if (current != pull) return false
            if (pull.source == "dav") {
                val fingerprint = candidate.davFingerprint ?: return false
                if (ResumePullScope.dav(context, database, fingerprint) != pull.scopeKey) return false
            }
        }
        val target = candidate.readerTarget
        if (target == null) {
            candidate.clearReaderTarget?.let {
                if (ReaderTargets.configured(context) != it) return false
            }
            val store = SyncStore(context)
            return store.enabled && store.options.progress && store.fullFingerprint() == candidate.davFingerprint
        }
        if (ReaderTargets.current(context) != candidate.readerTarget) return false
        val database = ShuheDatabase.get(context)
        val uid = database.readerSyncDao().identity(target.endpoint, target.fingerprint)?.accountUid ?: return false
        val partition = target.accountKey(uid)
        if (partition != candidate.partition) return false
        // Without the eligibility check, access is not confirmed with ReaderProgressSync.
        if (!checkEligibility) return true
        return ReaderProgressSync.canAccess(
            context,
            database,
            target,
            partition,
            candidate.hash,
            candidate.expectedLocal,
        )
    }

    /**
     * The transaction makes the writes in applyResumeBlock commit or roll back together.
     */
    suspend fun apply(context: Context, candidate: ResumeCandidate): AppliedResume? {
        val database = ShuheDatabase.get(context)
        return database.withTransaction {
            applyResumeBlock(context, candidate, database)
        }
    }

    suspend fun undo(context: Context, applied: AppliedResume): Boolean {
        val database = ShuheDatabase.get(context)
        // Undo runs in its own transaction, separate from the one that applied the resume.
        return database.withTransaction { undoResume(applied, context, database) }
    }
}
