/*
 * Leaves a co-reading group and toasts if that fails, then closes the panel and refreshes
 * co-reading either way.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.R
import com.zentano.shuhe.sync.CoReadingSyncEngine

internal suspend fun ReaderActivity.leaveCoReading(groupUid: String) {
    if (!CoReadingSyncEngine.leave(this, groupUid)) {
        toast(R.string.co_reading_leave_failed)
    }
    coReadingPanel?.dismiss()
    refreshCoReading()
}
