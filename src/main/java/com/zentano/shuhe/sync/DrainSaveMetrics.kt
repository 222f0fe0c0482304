/*
 * Saves run metrics under the scope with the outcome the reference holds now; any exception comes
 * back as a failed Result.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ShuheDatabase

import kotlin.jvm.internal.Ref

internal suspend fun drainSaveMetrics(
    metrics: SyncRunMetrics,
    context: Context,
    scope: String,
    outcome: Ref.ObjectRef<String>
): Result<Unit> =
    runCatching {
        metrics.save(ShuheDatabase.get(context), scope, outcome.element)
    }
