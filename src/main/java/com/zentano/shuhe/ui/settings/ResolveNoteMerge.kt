package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.ReaderSyncEngine

suspend fun SyncActivity.resolveNoteMerge(item: ReaderSyncEngine.BlockedItem, remoteFields: Set<String>) {
    // Revision and serverVersion let the engine refuse a merge against a changed conflict.
    val resolved = ReaderSyncEngine.resolveHighlightMerged(
        this,
        item.id,
        remoteFields,
        item.revision,
        item.serverVersion,
    )
    setNoteStatus(
        if (resolved) "已按所选字段合并并重新上报"
        else "冲突状态已变化，请刷新后重试"
    )
    refreshNoteIssues()
}
