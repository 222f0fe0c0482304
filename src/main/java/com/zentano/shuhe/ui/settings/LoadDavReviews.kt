package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.DavEngine

/**
 * Suspending; returns the DAV engine's review items without filtering.
 */
suspend fun SyncActivity.loadDavReviews(): List<DavEngine.ReviewItem> =
    davEngine().reviews()
