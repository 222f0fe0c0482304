/*
 * Validates one page of a sequence-numbered sync response against the stored cursor and returns
 * the state to save. parse checks the protocol version and epoch, ties the watermark to the
 * previous cursor, and requires row sequences to rise strictly. It then picks next_cursor or
 * checkpoint by has_more, and any violation throws.
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.SyncCursorEntity
import org.json.JSONArray
import org.json.JSONObject

internal object SyncPage {
    data class Page(
        val epoch: String,
        val through: Long,
        val rows: JSONArray,
        val more: Boolean,
        val cursor: String,
        val last: Long
    )

    fun sequence(raw: Any?): Long {
        /**
         * Accepts only a decimal string with no leading zeros and at most 19 digits, such as "0"
         * or "42"; a JSON number is rejected.
         */
        require(raw is String && raw.matches(Regex("0|[1-9][0-9]{0,18}"))) { "同步水位无效" }
        /**
         * Nineteen digits can exceed Long.MAX_VALUE, so toLongOrNull returns null and the overflow
         * error is thrown.
         */
        return raw.toLongOrNull()?.takeIf { it >= 0 } ?: throw IllegalArgumentException("同步水位溢出")
    }

    fun parse(data: JSONObject, previous: SyncCursorEntity?, field: String, limit: Int): Page {
        require(ReaderWire.integer(data.opt("protocol_version")) == 1L) { "同步分页版本无效" }
        val epoch = data.getString("epoch")
        require(epoch.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        val through = sequence(data.opt("through"))
        var last = previous?.lastSequence?.let(::sequence) ?: 0L
        if (previous != null) {
            if (previous.epoch != epoch) throw IllegalArgumentException("同步epoch变化，需要重建")
            // Equal stored lastSequence and through mean the previous walk finished, so the
            // watermark may grow; mid-walk it must stay unchanged.
            if (previous.lastSequence == previous.through) {
                require(through >= sequence(previous.through))
            } else {
                require(through == sequence(previous.through))
            }
        }
        val rows = data.getJSONArray(field)
        require(rows.length() <= limit)
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            val value = sequence(row.opt("sequence"))
            // Sequences must rise strictly from the stored lastSequence up to through; with last 5
            // and through 9, rows 6 and 8 pass, but 5 or 10 fail.
            require(value > last && value <= through) { "同步序号未推进" }
            last = value
        }
        val more = data.opt("has_more") as? Boolean ?: error("同步分页标记无效")
        require(data.has("next_cursor") && data.has("checkpoint"))
        val cursor = if (more) {
            // A continued page must carry rows and a null checkpoint, while a final page must
            // carry a null next_cursor.
            require(rows.length() > 0 && data.isNull("checkpoint"))
            data.opt("next_cursor") as? String
        } else {
            require(data.isNull("next_cursor"))
            data.opt("checkpoint") as? String
        }
        require(
            cursor != null &&
                cursor.isNotBlank() &&
                cursor.length <= 8192 &&
                cursor.none(Char::isISOControl)
        )
        // A continuation may not reuse the previous cursor or have already reached through.
        if (more) require(cursor != previous?.cursor && last < through)
        // A final page stores through as last, which lets the next parse accept a larger
        // watermark.
        return Page(epoch, through, rows, more, cursor, if (more) last else through)
    }
}
