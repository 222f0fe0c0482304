/*
 * Records that the reader bootstrap for this scope and hash has finished, writing "done" where
 * applyBootstrapPage stores the next-page cursor.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.SyncPullReceiptDao
import com.zentano.shuhe.data.db.SyncRecordEntity

internal suspend fun markBootstrapDone(
    context: Context,
    target: ReaderTarget,
    dao: SyncPullReceiptDao,
    scope: String,
    hash: String
) {
    // Throws IllegalStateException, writing nothing, if the current reader target differs from the
    // one passed in.
    check(ReaderTargets.current(context) == target)
    dao.putRecord(SyncRecordEntity("reader-bootstrap", scope, hash, "done"))
}
