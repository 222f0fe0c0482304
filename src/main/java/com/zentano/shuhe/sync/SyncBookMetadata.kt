/*
 * Holds a book's optional descriptive fields and converts them to and from the JSON object nested
 * under a SyncBook's "metadata" key.
 */
package com.zentano.shuhe.sync

import org.json.JSONObject

data class SyncBookMetadata(
    val publisher: String? = null,
    val publishedDate: String? = null,
    val identifier: String? = null,
    val language: String? = null,
    val description: String? = null
) {
    /**
     * Unlike SyncBook.toJson, every key is always written, with JSONObject.NULL put for a null
     * field, so the object always carries all five keys.
     */
    fun toJson(): JSONObject = JSONObject().also { json ->
        json.put("publisher", publisher ?: JSONObject.NULL)
        json.put("publishedDate", publishedDate ?: JSONObject.NULL)
        json.put("identifier", identifier ?: JSONObject.NULL)
        json.put("language", language ?: JSONObject.NULL)
        json.put("description", description ?: JSONObject.NULL)
    }

    companion object {
        fun from(json: JSONObject): SyncBookMetadata = SyncBookMetadata(
            publisher = json.optStringOrNull("publisher"),
            publishedDate = json.optStringOrNull("publishedDate"),
            identifier = json.optStringOrNull("identifier"),
            language = json.optStringOrNull("language"),
            description = json.optStringOrNull("description")
        )
    }
}
