package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.ReaderSyncEngine

internal suspend fun SyncActivity.stopUploadItem(item: ReaderSyncEngine.BlockedItem) {
    val stopped = ReaderSyncEngine.stopUpload(this, item.id, item.revision)
    setNoteStatus(if (stopped) "已停止此项上报" else "冲突状态已变化，请刷新后重试")
    // Runs whether or not stopping succeeded, so the list shows the current state.
    refreshNoteIssues()
}
