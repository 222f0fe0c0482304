package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.ReaderSyncEngine

suspend fun SyncActivity.resolveMetadataMerge(item: ReaderSyncEngine.BlockedItem, useLocal: Set<String>) {
    // Revision and etag let the engine refuse if the conflict changed since listing.
    val resolved = ReaderSyncEngine.resolveMetadataMerged(
        this,
        item.id,
        useLocal,
        item.revision,
        item.metadataEtag,
    )
    setNoteStatus(
        if (resolved) "已按所选字段合并书目"
        else "冲突状态已变化，请刷新后重试"
    )
    refreshNoteIssues()
}
