/*
 * Validates one page of a highlight snapshot response against the caller's previous cursor and the
 * expected file hash, then returns the raw rows with the next cursor. Any malformed, foreign or
 * out-of-order content throws a retryable ReaderApiException with code 0 instead of returning
 * partial data.
 */
package com.zentano.shuhe.sync

import org.json.JSONArray
import org.json.JSONObject

/** 划线快照响应校验与分页游标。 */
object ReaderHighlightPage {
    const val RUN_PAGE_BUDGET = 20

    private val uidPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    fun parse(data: JSONObject, after: String?, hash: String): Page {
        fun invalid(): Nothing = throw ReaderApiException(0, "光语划线分页无效", retryable = true)
        val rows = data.optJSONArray("highlights") ?: invalid()
        // A page holds at most 50 rows, and the next_cursor key must be present even when its
        // value is null.
        if (rows.length() > 50 || !data.has("next_cursor")) invalid()
        val next = if (data.isNull("next_cursor")) null
            else (data.opt("next_cursor") as? String)?.takeIf(uidPattern::matches) ?: invalid()
        var last = after
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: invalid()
            val id = (row.opt("highlight_uid") as? String)?.takeIf(uidPattern::matches) ?: invalid()
            // Row ids must strictly increase as strings, starting after the after cursor. A row
            // may omit file_sha256, but if it carries one it must equal hash.
            if ((last != null && id <= last) || (row.has("file_sha256") && row.optString("file_sha256") != hash)) invalid()
            last = id
        }
        // A non-null cursor must equal the last row id and differ from after. For example, after A
        // with rows B and C must return C, and an empty page cannot carry a cursor.
        if (next != null && (rows.length() == 0 || next != last || next == after)) invalid()
        return Page(rows, next)
    }

    data class Page(val rows: JSONArray, val next: String?)
}
