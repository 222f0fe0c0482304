package com.zentano.shuhe.sync

import androidx.room.withTransaction
import com.zentano.shuhe.data.db.DavAppliedEntity
import com.zentano.shuhe.data.db.DavEventEntity
import com.zentano.shuhe.data.db.DavSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DavEngine(
    private val db: ShuheDatabase,
    private val dao: DavSyncDao
) {
    private lateinit var target: String

    /**
     * Sequence bump, event insert and the optional applied row commit in one transaction, so no
     * two events from this device share a sequence.
     */
    private suspend fun reserve(
        root: String,
        kind: String,
        entityId: String,
        operation: JSONObject,
        parents: List<String>,
        applyLocal: Boolean,
        localData: JSONObject
    ): DavEvent = db.withTransaction {
        // Throws if no state row exists for the target.
        val state = requireNotNull(dao.state(target))
        val event = DavEvent(
            id = "${state.deviceId}-${state.nextSequence}-${UUID.randomUUID().toString().replace("-", "")}",
            deviceId = state.deviceId,
            sequence = state.nextSequence,
            entityKind = kind,
            entityId = entityId,
            parents = parents.sorted(),
            operation = operation
        )
        dao.putState(state.copy(nextSequence = state.nextSequence + 1))
        insertEvent(row(event, root, false))
        if (applyLocal) {
            dao.putApplied(
                DavAppliedEntity(
                    target,
                    kind,
                    entityId,
                    JSONArray(listOf(event.id)).toString(),
                    localData.toString()
                )
            )
        }
        event
    }

    /**
     * Compares the entity's current heads with the caller's expected set and throws 412 on any
     * mismatch. An entity with no events yields an empty set, so creating one requires an empty
     * expected set.
     */
    internal suspend fun requireCurrentHeads(kind: String, key: String, expected: Set<String>) {
        val actual = dao.eventsForEntity(target, kind, key)
            .map(::event)
            .let(DavCausality::merge)
            .let { result -> when (result) { is DavMerge.Resolved -> result.heads; is DavMerge.Conflict -> result.heads.map { it.id }.toSet(); null -> emptySet() } }
        if (actual != expected) throw WebDavException(412, "同步版本已变化，请重试")
    }

    private fun parseHeads(json: String): List<String> =
        JSONArray(json).let { array -> List(array.length()) { array.getString(it) } }
}
