package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.HighlightEntity
import org.json.JSONObject

/**
 * Builds comparable wire snapshots of local highlights and tests them against cloud copies.
 * snapshot serialises the row with deletedAt cleared and records deletion only in the operation
 * field. same requires the listed fields to agree under ReaderMerge.same and both texts to be
 * present strings accepted by ReaderWire.cloudQuoteMatches at the local offsets. A missing or
 * non-string text on either side gives false.
 */
object ReaderHighlightState {
    fun snapshot(row: HighlightEntity, hash: String): JSONObject =
        org.json.JSONObject(ReaderWire.highlight(row.copy(deletedAt = null), hash, 0L, 0L, "00000000-0000-4000-8000-000000000000"))
            .put("operation", if (row.deletedAt == null) "upsert" else "delete")

    fun same(local: JSONObject, cloud: JSONObject): Boolean {
        val fields = listOf(
            "highlight_uid", "file_sha256", "operation", "created_at_ms", "spine",
            "start", "end", "annotation", "color", "style", "chapter_title"
        )
        return fields.all { ReaderMerge.same(local.opt(it), cloud.opt(it)) } &&
            ReaderWire.cloudQuoteMatches(
                local.opt("text") as? String ?: return false,
                cloud.opt("text") as? String ?: return false,
                local.optInt("start", -1),
                local.optInt("end", -1)
            )
    }
}
