/*
 * Resets the badge cache, then suspends while the book's feedback flow is collected into the
 * activity.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.sync.ReaderFeedbackSync

internal suspend fun ReaderActivity.observeFeedback() {
    cloudFeedback = emptyMap()
    pushFeedbackBadges()
    ReaderFeedbackSync.observe(this, intent.getLongExtra(ReaderActivity.EXTRA_BOOK_ID, -1L)).collect(ReaderFeedbackCollector(this))
}
