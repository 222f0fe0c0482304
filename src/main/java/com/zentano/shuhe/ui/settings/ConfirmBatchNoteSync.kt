package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.ReaderSyncEngine

internal suspend fun SyncActivity.confirmBatchNoteSync(keepCloud: Boolean) {
    // The second count is the conflicts still left for a per-item choice.
    val result = ReaderSyncEngine.resolveAllConflicts(this, keepCloud)
    setNoteStatus(
        if (result.second == 0) "已处理 ${result.first} 项冲突"
        else "已处理 ${result.first} 项，仍有 ${result.second} 项需要单独选择"
    )
    refreshNoteIssues()
}
