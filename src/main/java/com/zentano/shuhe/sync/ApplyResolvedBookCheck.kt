package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.BookEntity

class ApplyResolvedBookCheck(
    private val engine: DavEngine,
    private val kind: String,
    private val key: String,
    private val merge: DavMerge,
    private val book: SyncBook,
    private val row: BookEntity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        engine.ensureCurrent()
        engine.requireCurrentHeads(kind, key, (merge as DavMerge.Resolved).heads)
        // Fails with IllegalArgumentException when the stored row for this hash no longer equals
        // the captured row.
        require(engine.db.bookDao().findByHash(book.hash) == row) { "\u672c\u673a\u4e66\u7c4d\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u8bd5" }
    }
}
