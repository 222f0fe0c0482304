package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ShuheDatabase

import org.json.JSONObject

/**
 * Re-checks the target before and after the acceptance, so a switch while the row is being
 * acknowledged aborts as `TargetChanged` instead of settling the row against a different target.
 */
internal suspend fun acceptWithTargetCheck(
    context: Context,
    target: ReaderTarget,
    database: ShuheDatabase,
    row: ReaderOutboxEntity,
    data: JSONObject,
    key: String,
): ReaderSyncEngine.Acceptance {
    if (ReaderTargets.current(context) != target) throw ReaderSyncEngine.TargetChanged()
    val acceptance = ReaderSyncEngine.acceptCurrent(context, database, row, data, key, target)
    // A target switch during acceptCurrent is caught only here, so the acceptance is thrown away
    // rather than returned for the wrong target.
    if (ReaderTargets.current(context) != target) throw ReaderSyncEngine.TargetChanged()
    return acceptance
}
