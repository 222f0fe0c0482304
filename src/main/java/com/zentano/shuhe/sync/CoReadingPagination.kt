/*
 * Fetches cursor-paginated co-reading pages through the caller's function, starting with a null
 * cursor, and merges their items into one items array. Any malformed page, item, uid or cursor
 * aborts the whole collection with ReaderApiException.
 */
package com.zentano.shuhe.sync

import org.json.JSONArray
import org.json.JSONObject

object CoReadingPagination {
    fun collect(fetch: (String?) -> JSONObject): JSONObject {
        val result = JSONArray()
        var cursor: String? = null
        val uids = linkedSetOf<String>()
        while (true) {
            val page = fetch(cursor)
            val items = page.optJSONArray("items") ?: invalid()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: invalid()
                val uid = item.optString("uid")
                // Duplicate uids are rejected across pages, because the set keeps every uid seen
                // so far.
                if (uid.isBlank() || !uids.add(uid)) invalid()
                result.put(item)
            }
            // A missing or JSON-null next_cursor marks the last page.
            if (!page.has("next_cursor") || page.isNull("next_cursor")) break
            val next = page.opt("next_cursor") as? String ?: invalid()
            val cursorPattern = Regex("[1-9][0-9]{0,18}")
            // The next cursor must be the last item's uid and strictly smaller than the current one.
            if (!next.matches(cursorPattern) ||
                items.length() == 0 ||
                items.getJSONObject(items.length() - 1).optString("uid") != next ||
                cursor != null && compare(next, cursor) >= 0
            ) invalid()
            cursor = next
        }
        return JSONObject().put("items", result)
    }
    /**
     * Compares digit strings without leading zeros numerically: the longer one is larger, so "99"
     * < "100"; equal lengths compare character by character.
     */
    private fun compare(a: String, b: String): Int = if (a.length != b.length) {
        a.length.compareTo(b.length)
    } else a.compareTo(b)
    private fun invalid(): Nothing =
        throw ReaderApiException(0, "共读分页响应无效", true)
}
