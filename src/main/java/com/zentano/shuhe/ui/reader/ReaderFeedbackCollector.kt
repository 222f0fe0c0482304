/*
 * Takes each emitted feedback list, indexes it by highlight uid and refreshes the activity's
 * badges.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.data.db.ReaderFeedbackEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ReaderFeedbackCollector(private val activity: ReaderActivity) : FlowCollector<List<ReaderFeedbackEntity>> {
    override suspend fun emit(value: List<ReaderFeedbackEntity>) {
        // Replaces the whole map, and with duplicate uids the last entry wins.
        activity.cloudFeedback = value.associateBy(ReaderFeedbackEntity::highlightUid)
        activity.pushFeedbackBadges()
    }
}
