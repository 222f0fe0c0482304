package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.DavAppliedEntity
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal suspend fun DavEngine.resolve(
    item: DavEngine.ReviewItem,
    heads: Set<String>,
    value: JSONObject?,
    root: String,
    chosenId: String?
): Boolean {
    val merge = DavCausality.merge(
        dao.eventsForEntity(target, item.kind, item.key).map { event(it) }
    )
    val current = when (merge) {
        is DavMerge.Conflict -> merge.heads.map { it.id }.toSet()
        is DavMerge.Resolved -> merge.heads
        null -> emptySet()
    }
    // Stale choice: the given heads must equal the current ones exactly, or nothing is written.
    // With no events, only an empty set matches.
    if (current != heads) return false

    val state = requireNotNull(dao.state(target))
    // A null value throws here, before the sequence advances.
    val event = DavEvent(
        id = "${state.deviceId}-${state.nextSequence}-${UUID.randomUUID().toString().replace("-", "")}",
        deviceId = state.deviceId,
        sequence = state.nextSequence,
        kind = item.kind,
        entityKey = item.key,
        heads = heads.sorted(),
        value = value!!
    )
    // The sequence advances before the insert, so the next event never reuses this number.
    dao.putState(state.copy(nextSequence = state.nextSequence + 1))
    insertEvent(row(event, root, false))
    // With no chosen id, the new event becomes the sole applied head.
    if (chosenId == null) {
        dao.putApplied(
            DavAppliedEntity(
                target = target,
                kind = item.kind,
                entityKey = item.key,
                heads = JSONArray(listOf(event.id)).toString(),
                value = value.toString()
            )
        )
    }
    dao.clearConflict(target, item.kind, item.key)
    return true
}
