package com.zentano.shuhe.sync

internal suspend fun SyncEngine.resumeCandidate(
    expectedFingerprint: String,
    bookId: Long,
    hash: String,
    candidates: List<SyncProgress>,
    legacy: SyncProgress?,
    now: Long,
): ResumeCandidate? {
    // Only offer a candidate while sync is still enabled for the scope captured when the request started.
    if (!store.enabled || store.fullFingerprint() != expectedFingerprint) return null
    // Deleted books never get a resume offer, even if progress for them exists.
    val book = db.bookDao().findById(bookId)?.takeIf { it.deletedAt == null } ?: return null
    // Progress recorded against different book content does not apply to this copy.
    if (book.contentHash != hash) return null
    val local = db.progressDao().find(bookId)
    // Ignore progress stamped more than a day in the future; keep the newest of the rest.
    val best = (candidates + listOfNotNull(legacy))
        .filter { it.updatedAt <= now + 86_400_000L }
        .maxByOrNull { it.updatedAt } ?: return null
    // Nothing to offer when the newest remote position equals the local one.
    if (local != null && best.spine == local.spineIndex && best.offset == local.charOffset) {
        return null
    }
    // Remote must be more than five seconds newer than local; e.g. local 10_000, remote 15_000 is
    // dropped.
    if (local != null && best.updatedAt <= local.updatedAt + 5_000L) return null
    return ResumeCandidate(
        bookId = bookId,
        hash = hash,
        deviceUid = best.deviceId ?: "legacy",
        deviceName = best.deviceName,
        spine = best.spine,
        offset = best.offset,
        percent = best.percent,
        observedAt = best.updatedAt,
        expectedLocal = local,
        davFingerprint = expectedFingerprint,
    )
}
