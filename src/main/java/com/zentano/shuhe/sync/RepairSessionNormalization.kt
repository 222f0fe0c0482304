package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.DavAppliedEntity
import org.json.JSONArray

internal suspend fun DavEngine.repairSessionNormalization(
    repair: Repair,
    localDevice: String
) {
    ensureCurrent()
    val current = repairSessionNormalizationCandidates(localDevice, true)
        .firstOrNull { it.row.eventId == repair.row.eventId }
        ?: return
    // The repair is dropped if the candidate changed since it was planned. Bytes, path and prior
    // heads must all still match.
    if (!current.row.bytes.contentEquals(repair.row.bytes) ||
        current.row.path != repair.row.path ||
        current.prior.heads != repair.prior.heads
    ) return

    dao.deleteUnuploadedEvent(target, current.row.eventId)
    history?.remove(current.row.eventId)
    parsed.remove(current.row.eventId)
    parsedBytes.remove(current.row.eventId)
    // The whole validated cache is cleared, not just this event's entry.
    validated.clear()
    // Applied session state goes back to the prior resolved value, with its heads stored sorted.
    dao.putApplied(
        DavAppliedEntity(
            target = target,
            kind = "session",
            entityKey = current.row.entityKey,
            heads = JSONArray(current.prior.heads.sorted()).toString(),
            value = current.prior.value.toString()
        )
    )
}
