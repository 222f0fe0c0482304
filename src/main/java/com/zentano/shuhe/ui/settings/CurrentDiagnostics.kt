package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.SyncDiagnostics

/**
 * Returns the diagnostics scope, or null when SyncDiagnostics.scope gives none.
 */
internal suspend fun SyncActivity.currentDiagnostics(reader: Boolean): String? =
    SyncDiagnostics.scope(this, reader)
