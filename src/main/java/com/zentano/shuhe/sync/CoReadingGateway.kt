/*
 * Declares the co-reading server calls: get, put and delete a profile, plus inbox, group, leave
 * and book-hash queries that return raw JSONObject.
 */
package com.zentano.shuhe.sync

import org.json.JSONException
import org.json.JSONObject

interface CoReadingGateway {
    fun profile(): CoReadingProfile?

    @Throws(JSONException::class)
    fun putProfile(root: String, endpoint: String): CoReadingProfile?

    fun deleteProfile()

    fun inbox(): JSONObject

    fun groupHighlights(groupUid: String): JSONObject

    fun groupProgress(groupUid: String): JSONObject

    fun leave(groupUid: String): JSONObject

    fun byBook(sha256: String): JSONObject
}
