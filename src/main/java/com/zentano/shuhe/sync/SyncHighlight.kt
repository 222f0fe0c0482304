/*
 * Carries one highlight in the sync document and converts it to and from an org.json JSONObject.
 * toJson writes every field, but leaves out the number pair unless number is positive and drops
 * null optional fields. from reads the keys back, filling in defaults for any that are missing. A
 * highlight with number 0 therefore round-trips as 0 and false.
 */
package com.zentano.shuhe.sync

import org.json.JSONObject

data class SyncHighlight(
    val uid: String,
    val hash: String,
    val spine: Int,
    val start: Int,
    val end: Int,
    val color: String,
    val style: String,
    val text: String,
    val note: String?,
    val chapterTitle: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
    // 备注编号；默认 0 = 无编号。
    val number: Long = 0L,
    // 编号是否为稳定身份。
    val numberConfirmed: Boolean = false,
) {
    /**
     * putOpt does nothing for a null value, so a null note, chapterTitle or deletedAt leaves its
     * key absent rather than writing JSON null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        // number / numberConfirmed 是可选字段：无效（<=0）时省略。
        if (number > 0L) {
            put("number", number)
            put("numberConfirmed", numberConfirmed)
        }
        put("uid", uid)
        put("hash", hash)
        put("spine", spine)
        put("start", start)
        put("end", end)
        put("color", color)
        put("style", style)
        put("text", text)
        putOpt("note", note)
        putOpt("chapterTitle", chapterTitle)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        putOpt("deletedAt", deletedAt)
    }

    companion object {
        /**
         * Only uid is required, because getString throws JSONException when it is missing. Other
         * keys fall back to 0, an empty string, "yellow" or "solid".
         */
        fun from(o: JSONObject) = SyncHighlight(
            uid = o.getString("uid"),
            hash = o.optString("hash"),
            spine = o.optInt("spine"),
            start = o.optInt("start"),
            end = o.optInt("end"),
            color = o.optString("color", "yellow"),
            style = o.optString("style", "solid"),
            text = o.optString("text"),
            note = o.optStringOrNull("note"),
            chapterTitle = o.optStringOrNull("chapterTitle"),
            createdAt = o.optLong("createdAt"),
            updatedAt = o.optLong("updatedAt"),
            deletedAt = o.optLongOrNull("deletedAt"),
            // 缺失时为 0，标记为无编号。
            number = o.optLong("number", 0L),
            numberConfirmed = o.optBoolean("numberConfirmed", false),
        )
    }
}
