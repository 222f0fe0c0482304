package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ShuheDatabase

private suspend fun buildSnapshot(context: Context): SyncStatusProjection.Snapshot {
    val database = ShuheDatabase.get(context)
    val noteStore = NoteStore(context)
    val davStore = SyncStore(context)
    val target = ReaderTargets.configured(context)
    val identity = target?.let { database.readerSyncDao().identity(it.endpoint, it.fingerprint) }
    // With no identity row, or an identity with no account uid, status falls back to the unbound
    // key; only a bound account uid selects accountKey.
    val identityKey = target?.let { if (identity == null) it.unboundKey else identity.accountUid?.let(it::accountKey) ?: it.unboundKey }
    val rows = if (target != null && identityKey != null)
        database.readerSyncDao().statusRows(identityKey, target.unboundKey)
    else emptyList()
    val pendingReaderAttempt = target?.let { database.readerSyncDao().identityAttempt(it.endpoint, it.fingerprint) }
    val readerBlocked = rows.filter { it.blockedReason != null }
    val conflict = readerBlocked.any { it.blockedCode == "conflict" }
    val remoteStale = readerBlocked.any {
        it.blockedCode in setOf("progress_stale", "progress_conflict")
    }
    val failed = readerBlocked.any {
        // A blocked row whose code is null or not one of these four counts as a generic failure.
        it.blockedCode !in setOf("conflict", "auth", "progress_stale", "progress_conflict")
    }
    // A blocked identity attempt reports auth even when no status rows exist.
    val auth = pendingReaderAttempt?.blockedReason != null ||
        readerBlocked.any { it.blockedCode == "auth" }
    // 0 means not rate limited.
    val rateLimitedUntil = pendingReaderAttempt?.rateLimitedUntil ?: 0L
    val highlights = rows.filter { it.kind == "highlight" }.map { ReaderWire.toUuid(it.entityUid) }.toSet()
    val unqueued = when {
        // This is a mutable set so the reconcile and progress-refresh checks below can add reasons
        // in every branch.
        target == null || identityKey == null -> mutableSetOf()
        else -> SyncStatusProjection.unqueuedReaderChanges(database, target, identityKey, highlights)
            .toMutableSet().also {
                if (ReaderChangeFeed.dueAt(database, target, identityKey) != null)
                    it += SyncStatusProjection.PendingReason.RECONCILE
            }
    }
    if (identityKey?.let(noteStore::hasIncompleteReconcile) == true)
        unqueued += SyncStatusProjection.PendingReason.RECONCILE
    if (target?.let(noteStore::hasPendingProgressRefresh) == true)
        unqueued += SyncStatusProjection.PendingReason.PROGRESS_REFRESH
    val reader = SyncStatusProjection.project(
        readerAuthorityOn = noteStore.enabled,
        configured = target != null,
        syncing = SyncStatusProjection.readerActivity.value == target && target != null,
        readerChanges = rows.size,
        readerConflicts = readerBlocked.size,
        readerConflict = conflict,
        readerAuth = auth,
        readerRemoteStale = remoteStale,
        readerFailure = noteStore.lastError.isNotBlank() ||
            rows.any { it.attempts > 0 } || (pendingReaderAttempt?.attempts ?: 0) > 0,
        rateLimitedUntilMillis = rateLimitedUntil,
        initialComplete = target?.let(noteStore::hasCompleteRun) == true,
        readerDue = unqueued.isNotEmpty(),
        readerPending = failed,
    ).copy(reasons = unqueued)
    // The DAV target is tied to the reader account only when its source is "note"; otherwise it
    // uses the null-account target.
    val davTarget = davStore.targetKey(
        if (davStore.source == "note") identity?.accountUid else null,
    )
    val davConflicts = database.davSyncDao().conflicts(davTarget).size
    val davDue = database.davSyncDao().pending(davTarget).size
    // The unpublished-changes scan runs only when nothing is queued or conflicted, because a
    // pending change already makes DAV due.
    val davFull = davStore.isConfigured && davDue == 0 && davConflicts == 0 &&
        SyncStatusProjection.hasUnpublishedDavChanges(context, database, davStore, davTarget)
    val dav = SyncStatusProjection.project(
        readerAuthorityOn = davStore.enabled,
        configured = davStore.isConfigured,
        syncing = SyncStatusProjection.davActivity.value == davStore.fullFingerprint(),
        readerChanges = davDue,
        readerConflicts = davConflicts,
        readerConflict = davConflicts > 0,
        readerAuth = false,
        readerRemoteStale = false,
        readerFailure = davStore.currentError.isNotBlank(),
        rateLimitedUntilMillis = 0L,
        initialComplete = davStore.lastSyncAt > 0L &&
            davStore.alreadyCovered(davStore.fullRequested, davStore.fullFingerprint()),
        readerDue = davStore.fullRequested > davStore.fullCompleted || davFull,
    )
    return SyncStatusProjection.Snapshot(reader, dav)
}
