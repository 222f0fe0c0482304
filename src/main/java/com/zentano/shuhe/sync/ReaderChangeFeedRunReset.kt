package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.SyncPullReceiptDao
import com.zentano.shuhe.data.db.SyncRecordEntity

internal suspend fun resetReaderFeed(
    context: Context,
    target: ReaderTarget,
    dao: SyncPullReceiptDao,
    scope: String
) {
    // Stops before any record changes if the active reader target no longer matches.
    check(ReaderTargets.current(context) == target)
    dao.clearCursor("reader", scope)
    // Schedule pending work one second from now
    dao.putRecord(
        SyncRecordEntity(
            "reader-feed-work",
            scope,
            "pending",
            (System.currentTimeMillis() + 1000).toString()
        )
    )
    // Each record is deleted one at a time by its own source and recordKey, so every key found
    // under this source and scope is removed.
    dao.records("reader-feed-progress", scope).forEach { dao.deleteRecord(it.source, scope, it.recordKey) }
    dao.records("reader-bootstrap", scope).forEach { dao.deleteRecord(it.source, scope, it.recordKey) }
}
