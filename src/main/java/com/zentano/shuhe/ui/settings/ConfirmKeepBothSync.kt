package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.ReaderSyncEngine

internal suspend fun SyncActivity.confirmKeepBothSync(item: ReaderSyncEngine.BlockedItem) {
    val result = ReaderSyncEngine.keepBoth(this, item.id, item.revision, item.serverVersion)
    // False means the conflict changed since it was shown, so the user must refresh.
    setNoteStatus(
        if (result) "已保留两条划线"
        else "冲突状态已变化，请刷新后重试"
    )
    refreshNoteIssues()
}
