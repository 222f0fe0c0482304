/*
 * Holds one book's sync record and converts it to and from a JSONObject. toJson and from use the
 * same keys, so a record written by one can be read back by the other, with optional metadata
 * nested under "metadata".
 */
package com.zentano.shuhe.sync

import org.json.JSONObject

data class SyncBook(
    val hash: String,
    val title: String,
    val author: String?,
    val format: String,
    val charCount: Int,
    val chapterCount: Int,
    val addedAt: Long,
    val lastOpenedAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
    val metadata: SyncBookMetadata? = null
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("hash", hash)
        json.put("title", title)
        // putOpt leaves the key out when the value is null, so a missing author or deletedAt is
        // absent rather than written as JSON null; metadata is likewise omitted when null.
        json.putOpt("author", author)
        json.put("format", format)
        json.put("charCount", charCount)
        json.put("chapterCount", chapterCount)
        json.put("addedAt", addedAt)
        json.put("lastOpenedAt", lastOpenedAt)
        json.put("updatedAt", updatedAt)
        json.putOpt("deletedAt", deletedAt)
        metadata?.let { json.put("metadata", it.toJson()) }
        return json
    }

    companion object {
        /**
         * Only hash is required, since getString throws JSONException when it is missing. Other
         * fields fall back to defaults: an empty title, format "epub", and zero for counts and
         * timestamps.
         */
        fun from(json: JSONObject): SyncBook = SyncBook(
            hash = json.getString("hash"),
            title = json.optString("title"),
            author = json.optStringOrNull("author"),
            format = json.optString("format", "epub"),
            charCount = json.optInt("charCount"),
            chapterCount = json.optInt("chapterCount"),
            addedAt = json.optLong("addedAt"),
            lastOpenedAt = json.optLong("lastOpenedAt"),
            updatedAt = json.optLong("updatedAt"),
            deletedAt = json.optLongOrNull("deletedAt"),
            metadata = json.optJSONObject("metadata")?.let { SyncBookMetadata.from(it) }
        )
    }
}
