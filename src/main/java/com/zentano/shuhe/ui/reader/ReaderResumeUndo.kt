/*
 * Undoes an applied resume jump; only when the undo succeeds does it reload progress and reopen
 * the current chapter at the pending offset.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.sync.AppliedResume
import com.zentano.shuhe.sync.ReadingResume

internal suspend fun ReaderActivity.undoResume(jump: AppliedResume) {
    if (!ReadingResume.undo(this, jump)) return
    viewModel.reloadProgress()
    openChapter(viewModel.chapterIndex, Restore.Offset(viewModel.consumePendingOffset()))
}
