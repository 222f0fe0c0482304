package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.SyncStatusProjection

internal suspend fun SyncActivity.observeSyncStatus() {
    // Suspends while collecting, rendering each emitted status in order.
    SyncStatusProjection.observe(this).collect { renderSyncStatus(it) }
}
