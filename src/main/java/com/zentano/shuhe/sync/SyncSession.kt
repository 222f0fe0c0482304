/*
 * Converts reading-session records to and from org.json objects, using one key per property with
 * the same key names in both directions. toJson writes a record, and the companion's from rebuilds
 * one from such an object, so both must be changed together when a field is added or renamed.
 */
package com.zentano.shuhe.sync

import org.json.JSONObject

/**
 * One reading session. `uid` is required; every field after `updatedAt` is optional
 * and nullable, and is left out of the JSON when null.
 */
data class SyncSession(
    val uid: String,
    val hash: String?,
    val title: String?,
    val startedAt: Long,
    val endedAt: Long,
    val durationMs: Long,
    val pagesTurned: Int,
    val chaptersVisited: Int,
    val highlightsAdded: Int,
    val startChapter: Int,
    val endChapter: Int,
    val updatedAt: Long,

    val startOffset: Int? = null,
    val endOffset: Int? = null,
    val startPage: Int? = null,
    val endPage: Int? = null,
    val totalPages: Int? = null,
    val fontSize: Int? = null,
    val fontFamily: String? = null,
    val lineHeight: Float? = null,
    val theme: String? = null,
    val screen: String? = null,
    val marginH: Int? = null,
    val marginV: Int? = null,
    val device: String? = null,
    val charCount: Int? = null,
) {
    /**
     * Required fields are written with put. Nullable ones use putOpt, which skips the key entirely
     * when the value is null rather than writing a JSON null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("uid", uid)
        putOpt("hash", hash)
        putOpt("title", title)
        put("startedAt", startedAt)
        put("endedAt", endedAt)
        put("durationMs", durationMs)
        put("pagesTurned", pagesTurned)
        put("chaptersVisited", chaptersVisited)
        put("highlightsAdded", highlightsAdded)
        put("startChapter", startChapter)
        put("endChapter", endChapter)
        put("updatedAt", updatedAt)
        putOpt("startOffset", startOffset)
        putOpt("endOffset", endOffset)
        putOpt("startPage", startPage)
        putOpt("endPage", endPage)
        putOpt("totalPages", totalPages)
        putOpt("fontSize", fontSize)
        putOpt("fontFamily", fontFamily)
        // The Float is widened to Double before it is stored, and from narrows it back with
        // toFloat. A float-to-double-to-float round trip returns the exact original value.
        putOpt("lineHeight", lineHeight?.toDouble())
        putOpt("theme", theme)
        putOpt("screen", screen)
        putOpt("marginH", marginH)
        putOpt("marginV", marginV)
        putOpt("device", device)
        putOpt("charCount", charCount)
    }

    companion object {
        /**
         * getString throws a JSONException when uid is absent. The non-null numeric fields use
         * optLong and optInt, so a missing count or timestamp becomes 0 instead of failing. For
         * example, an object holding only uid yields startedAt = 0 and pagesTurned = 0.
         */
        fun from(o: JSONObject) = SyncSession(
            uid = o.getString("uid"),
            hash = o.optStringOrNull("hash"),
            title = o.optStringOrNull("title"),
            startedAt = o.optLong("startedAt"),
            endedAt = o.optLong("endedAt"),
            durationMs = o.optLong("durationMs"),
            pagesTurned = o.optInt("pagesTurned"),
            chaptersVisited = o.optInt("chaptersVisited"),
            highlightsAdded = o.optInt("highlightsAdded"),
            startChapter = o.optInt("startChapter"),
            endChapter = o.optInt("endChapter"),
            updatedAt = o.optLong("updatedAt"),
            startOffset = o.optIntOrNull("startOffset"),
            endOffset = o.optIntOrNull("endOffset"),
            startPage = o.optIntOrNull("startPage"),
            endPage = o.optIntOrNull("endPage"),
            totalPages = o.optIntOrNull("totalPages"),
            fontSize = o.optIntOrNull("fontSize"),
            fontFamily = o.optStringOrNull("fontFamily"),
            lineHeight = o.optDoubleOrNull("lineHeight")?.toFloat(),
            theme = o.optStringOrNull("theme"),
            screen = o.optStringOrNull("screen"),
            marginH = o.optIntOrNull("marginH"),
            marginV = o.optIntOrNull("marginV"),
            device = o.optStringOrNull("device"),
            charCount = o.optIntOrNull("charCount"),
        )
    }
}
