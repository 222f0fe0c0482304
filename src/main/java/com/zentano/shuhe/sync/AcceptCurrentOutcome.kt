/*
 * Re-queues the acknowledged book payload stored for a row's file hash, then reschedules that row;
 * the Int returned is whatever dao.failIfRevision gives.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSyncDao

internal suspend fun acceptCurrentOutcome(
    dao: ReaderSyncDao,
    key: String,
    row: ReaderOutboxEntity,
    context: Context,
    target: ReaderTarget,
): Int {
    // With no acknowledged book payload, nothing is queued and the row is failed with code
    // book_dependency and time 0.
    val acked = dao.ack(key, "book", row.fileSha256)?.payload
        ?: return dao.failIfRevision(row.id, row.revision, 0, "书籍登记资料缺失", "book_dependency")
    dao.deleteAck(key, "book", row.fileSha256)
    ReaderSyncQueue(context).putInTransaction(
        target,
        key,
        row.accountUid,
        "book",
        row.fileSha256,
        row.fileSha256,
        acked,
        System.currentTimeMillis(),
    )
    // The row's time argument is now plus 2,000 ms, e.g. 10_000 becomes 12_000, with no reason
    // text.
    return dao.failIfRevision(row.id, row.revision, System.currentTimeMillis() + 2_000L, null)
}
