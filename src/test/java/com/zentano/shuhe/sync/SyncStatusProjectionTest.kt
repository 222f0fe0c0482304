package com.zentano.shuhe.sync

import com.zentano.shuhe.sync.SyncStatusProjection.Action
import com.zentano.shuhe.sync.SyncStatusProjection.State
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that turn a channel's inputs into the state, action and issue count the screen and the badge show. */
class SyncStatusProjectionTest {
    private fun project(
        enabled: Boolean = true, configured: Boolean = true, busy: Boolean = false, pending: Int = 0,
        issues: Int = 0, conflict: Boolean = false, needsConfig: Boolean = false, needsMovement: Boolean = false,
        failed: Boolean = false, retryAt: Long = 0L, confirmed: Boolean = true, hasMoreWork: Boolean = false,
        inspect: Boolean = false,
    ) = SyncStatusProjection.project(
        enabled, configured, busy, pending, issues, conflict, needsConfig, needsMovement, failed, retryAt,
        confirmed, hasMoreWork, inspect,
    )

    @Test fun stateActionAndIssueCount() {
        // Precedence: unconfigured hides paused, paused hides running, running hides a conflict.
        assertEquals(State.UNCONFIGURED to Action.ENTER_TOKEN, project(enabled = false, configured = false).let { it.state to it.action })
        assertEquals(State.PAUSED to Action.ENABLE, project(enabled = false, busy = true).let { it.state to it.action })
        assertEquals(State.RUNNING to Action.NONE, project(busy = true, conflict = true).let { it.state to it.action })
        assertEquals(State.CONFLICT to Action.VIEW_ISSUES, project(conflict = true, issues = 2, failed = true).let { it.state to it.action })
        // Within FAILED: configuration, then inspect, then movement, then a pending retry time, else retry.
        assertEquals(Action.ENTER_TOKEN, project(needsConfig = true, inspect = true).action)
        assertEquals(Action.VIEW_DETAILS, project(inspect = true, needsMovement = true).action)
        assertEquals(Action.CHECK_CLOUD_POSITION, project(needsMovement = true).action)
        assertEquals(Action.WAIT_NETWORK, project(retryAt = System.currentTimeMillis() + 60_000).action)
        assertEquals(Action.RETRY_AFTER_CLEARING, project(failed = true).action)
        assertEquals(State.PENDING, project(pending = 3).state)
        assertEquals("3 项待传", project(pending = 3).message)
        assertEquals(State.IDLE, project(confirmed = false).state)
        assertEquals(State.SYNCED to Action.SYNC, project().let { it.state to it.action })
        // A failure with no recorded issue counts as one; a disabled channel counts none.
        assertEquals(1, project(failed = true).issueCount)
        assertEquals(2, project(conflict = true, issues = 2).issueCount)
        assertEquals(0, project(enabled = false, issues = 2, failed = true).issueCount)
        assertEquals(
            "划线变更待同步；阅读位置尚未刷新",
            project(hasMoreWork = true).copy(
                reasons = linkedSetOf(SyncStatusProjection.PendingReason.HIGHLIGHT, SyncStatusProjection.PendingReason.PROGRESS_REFRESH),
            ).message,
        )
    }
}
