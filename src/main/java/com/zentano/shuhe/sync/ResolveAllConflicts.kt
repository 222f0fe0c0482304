/*
 * Counts how many blocked conflict items for the current account resolve successfully and how many
 * remain. Each conflict is sent to ReaderSyncEngine's metadata or item resolver with the revision
 * and version it was read at.
 */
package com.zentano.shuhe.sync

import android.content.Context

internal suspend fun resolveAllConflicts(context: Context, keepCloud: Boolean): Pair<Int, Int> {
    val conflicts = ReaderSyncEngine.blockedForCurrent(context).filter(ReaderSyncEngine.BlockedItem::isConflict)
    var resolved = 0
    conflicts.forEach { conflict ->
        val ready = keepCloud || conflict.isBookMetadata || conflict.canOverwrite
        if (ready) {
            val success = if (conflict.isBookMetadata) {
                ReaderSyncEngine.resolveMetadataConflict(
                    context,
                    conflict.id,
                    keepCloud,
                    conflict.revision,
                    conflict.metadataEtag
                )
            } else {
                ReaderSyncEngine.resolveConflict(context, conflict.id, keepCloud, conflict.revision, conflict.serverVersion)
            }
            if (success) resolved += 1
        }
    }
    // For example, five conflicts with three successes return (3, 2).
    return Pair(resolved, conflicts.size - resolved)
}
