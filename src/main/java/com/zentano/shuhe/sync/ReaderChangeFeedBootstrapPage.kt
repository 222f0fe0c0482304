package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncPullReceiptDao
import com.zentano.shuhe.data.db.SyncRecordEntity

internal suspend fun applyBootstrapPage(
    context: Context,
    target: ReaderTarget,
    database: ShuheDatabase,
    key: String,
    account: String,
    entity: BookEntity,
    page: ReaderHighlightPage.Page,
    dao: SyncPullReceiptDao,
    scope: String,
    hash: String
) {
    // Throws before any rows are applied if the reader target changed, so another target's data is
    // never touched.
    check(ReaderTargets.current(context) == target)
    ReaderHighlightReconcile.applyRows(context, database, target, key, account, entity, page.rows)
    // On the last page next is null, so the record keeps the previous page's cursor until
    // markBootstrapDone writes "done".
    page.next?.let { dao.putRecord(SyncRecordEntity("reader-bootstrap", scope, hash, it)) }
}
