/*
 * Saves the run's metrics under the given scope and outcome label, and returns any thrown failure
 * as a Result instead of throwing.
 */
package com.zentano.shuhe.sync

import kotlin.jvm.internal.Ref

internal suspend fun saveSyncRun(
    metrics: SyncRunMetrics,
    engine: SyncEngine,
    scope: String,
    outcome: Ref.ObjectRef<String>,
): Result<Unit> {
            return runCatching { metrics.save(engine.db, scope, outcome.element) }
        }
