/*
 * Passes a refreshed feedback item to ReaderNumbers.accept with the highlight uid converted to a
 * UUID, doing nothing once the reader target is no longer current.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ReaderFeedbackCandidate
import com.zentano.shuhe.data.db.ShuheDatabase
import org.json.JSONObject

internal suspend fun refreshAccept(context: Context, target: ReaderTarget, db: ShuheDatabase, key: String, candidate: ReaderFeedbackCandidate, item: JSONObject) {
    if (ReaderTargets.current(context) != target) return
    ReaderNumbers.accept(context, db, target, key, ReaderWire.toUuid(candidate.highlightUid), candidate.fileSha256, item)
}
