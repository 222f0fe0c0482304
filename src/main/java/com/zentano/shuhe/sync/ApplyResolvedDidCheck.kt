package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.DavAppliedEntity
import org.json.JSONArray

class ApplyResolvedDidCheck(
    private val engine: DavEngine,
    private val kind: String,
    private val key: String,
    private val merge: DavMerge,
    private val localDevice: String,
    private val heads: List<String>,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        engine.ensureCurrent()
        // The cast throws unless merge is Resolved; heads are checked before any write.
        engine.requireCurrentHeads(kind, key, (merge as DavMerge.Resolved).heads)
        // A refused apply returns false and leaves both the applied record and the conflict
        // unchanged.
        if (!engine.local.applyEntity("progress2", merge.value, localDevice)) return false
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
        return true
    }
}
