package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.DavAppliedEntity
import org.json.JSONArray
import org.json.JSONObject

class ApplyResolvedDidApplyCheck(
    private val engine: DavEngine,
    private val kind: String,
    private val key: String,
    private val merge: DavMerge,
    private val localDevice: String,
    private val events: List<DavEvent>,
    private val heads: List<String>,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        engine.ensureCurrent()
        engine.requireCurrentHeads(kind, key, (merge as DavMerge.Resolved).heads)
        // The divergence check applies to sessions only when canPublish holds, and needs both
        // local and applied values; otherwise apply proceeds.
        val local = engine.local.syncSnapshot(kind, localDevice)[key]
        val applied = engine.dao.appliedOne(engine.target, kind, key)
        // Skip when the local value has diverged from the last applied one
        if ((kind != "session" || DavSessionOwnership.canPublish(
                events,
                false,
                localDevice,
            )) &&
            applied != null && local != null &&
            DavCausality.semantic(
                kind,
                engine.local.preservingLocalProjection(kind, local, JSONObject(applied.valueJson)),
            ) !=
            DavCausality.semantic(kind, JSONObject(applied.valueJson))
        ) return false
        // A refused apply returns false before the applied record or conflict changes.
        if (!engine.local.applyEntity(kind, merge.value, localDevice)) return false
        engine.dao.putApplied(
            DavAppliedEntity(
                engine.target,
                kind,
                key,
                JSONArray(heads).toString(),
                merge.value.toString(),
            ),
        )
        engine.dao.clearConflict(engine.target, kind, key)
        // Checked again after the writes, not only before them.
        engine.ensureCurrent()
        return true
    }
}
