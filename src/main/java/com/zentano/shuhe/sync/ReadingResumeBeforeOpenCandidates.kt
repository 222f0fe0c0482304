/*
 * Awaits the reader and dav candidate lists concurrently, giving each at most three seconds. A
 * source that times out contributes an empty list, and results are concatenated with reader
 * candidates first.
 */
package com.zentano.shuhe.sync

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun beforeOpenCandidates(
    reader: Deferred<List<ResumeCandidate>>,
    dav: Deferred<List<ResumeCandidate>>,
): List<ResumeCandidate> = coroutineScope {
    listOf(reader, dav)
        .map { source -> async { withTimeoutOrNull(3_000L) { source.await() }.orEmpty() } }
        .awaitAll()
        .flatten()
}
