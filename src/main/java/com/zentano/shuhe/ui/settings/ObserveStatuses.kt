package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.SyncStatusProjection

import kotlinx.coroutines.flow.combine

internal suspend fun SyncActivity.observeStatuses() {
    // Values are ignored: renders once both stages have emitted, then on every change.
    combine(SyncStatusProjection.readerStage, SyncStatusProjection.davStage) { _, _ -> }
        .collect { renderStatuses() }
}
