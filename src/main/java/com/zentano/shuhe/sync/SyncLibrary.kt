/*
 * Holds the whole cross-device sync document and serializes it to and from org.json. toJson stamps
 * SCHEMA and nests each book's and highlight's own toJson output in arrays. from rebuilds the
 * lists by passing each element to SyncBook.from and SyncHighlight.from. Typography travels as a
 * raw JSON string and is not parsed here.
 */
package com.zentano.shuhe.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * 跨设备阅读同步的云端文档：书目、高亮与排版设置。
 */
data class SyncLibrary(
    val books: List<SyncBook>,
    val highlights: List<SyncHighlight>,
    val typographyJson: String?,
    val typographyUpdatedAt: Long,
    val device: String,
    val generatedAt: Long,
) {
    /**
     * Array order follows list order, and putOpt leaves out the typography key when typographyJson
     * is null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("schema", SCHEMA)
        put("device", device)
        put("generatedAt", generatedAt)
        put("books", JSONArray().apply { books.forEach { put(it.toJson()) } })
        put("highlights", JSONArray().apply { highlights.forEach { put(it.toJson()) } })
        putOpt("typography", typographyJson)
        put("typographyUpdatedAt", typographyUpdatedAt)
    }

    companion object {
        const val SCHEMA = 1
        /**
         * Both the books and highlights arrays must be present, since getJSONArray throws
         * JSONException otherwise, and one bad element aborts the whole parse. device defaults to
         * an empty string and the timestamps to 0.
         */
        fun from(o: JSONObject): SyncLibrary {
            val books = mutableListOf<SyncBook>()
            val ba = o.getJSONArray("books")
            for (i in 0 until ba.length()) books += SyncBook.from(ba.getJSONObject(i))
            val hs = mutableListOf<SyncHighlight>()
            val ha = o.getJSONArray("highlights")
            for (i in 0 until ha.length()) hs += SyncHighlight.from(ha.getJSONObject(i))
            return SyncLibrary(
                books = books,
                highlights = hs,
                typographyJson = o.optStringOrNull("typography"),
                typographyUpdatedAt = o.optLong("typographyUpdatedAt"),
                device = o.optString("device"),
                generatedAt = o.optLong("generatedAt"),
            )
        }
    }
}
