/*
 * Converts reader progress to and from its wire form. It computes a position in parts per million
 * and trims device names to 64 code points. It also wraps a locally stored state into an upload
 * envelope after removing the local underscore fields. validate is the per-state check that
 * verifiedPullStates runs on every pulled entry.
 */
package com.zentano.shuhe.sync

import kotlin.text.Regex

import org.json.JSONArray
import org.json.JSONObject

object ReaderProgressWire {
    const val MAX_REVISION = 9_007_199_254_740_991L

    private val uuidPattern = Regex(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
    )

    /**
     * Negative inputs count as zero and the position is capped at total, so the result stays
     * within 0..1,000,000; e.g. before 250, offset 0, total 1000 gives 250,000.
     */
    fun ppm(before: Long, offset: Int, total: Long): Int {
        if (total <= 0L) return 0
        val position = (before.coerceAtLeast(0L) + offset.coerceAtLeast(0))
            .coerceAtMost(total)
        return (position * 1_000_000L / total).toInt()
    }

    /**
     * Blank names become null; trimming counts code points, so a surrogate pair is never split and
     * 70 emoji keep the first 64.
     */
    fun deviceName(raw: String): String? =
        raw.trim().takeIf(String::isNotEmpty)?.let { name ->
            val count = name.codePointCount(0, name.length).coerceAtMost(64)
            name.substring(0, name.offsetByCodePoints(0, count))
        }

    /**
     * A payload whose _device_uid differs makes require throw IllegalArgumentException.
     * _device_name moves to the top level, and a non-string value is sent as JSON null.
     */
    fun envelope(device: String, payload: String): JSONObject {
        val state = JSONObject(payload)
        require(state.optString("_device_uid") == device) { "阅读位置属于旧设备身份" }
        state.remove("_device_uid")
        state.remove("_local_move_partition")
        state.remove("_local_move_revision")
        state.remove("_verified_partition")
        val name = state.opt("_device_name") as? String
        state.remove("_device_name")
        return JSONObject()
            .put("protocol_version", 1)
            .put("device_uid", device)
            .put("device_name", name ?: JSONObject.NULL)
            .put("progress", JSONArray().put(state))
    }

    fun validate(
        state: JSONObject,
        hash: String,
        expectedDevice: String? = null,
    ): Boolean {
        // runCatching turns any exception, such as a missing device_uid or a wrong type in
        // getLong, into false.
        return runCatching {
            val deviceUid = state.getString("device_uid")
            if (
                !uuidPattern.matches(deviceUid) ||
                expectedDevice?.let { deviceUid != it } == true ||
                state.optString("file_sha256") != hash ||
                !state.validateInteger("client_revision", 1L, MAX_REVISION) ||
                !state.validateInteger("spine", 0L, Int.MAX_VALUE.toLong()) ||
                !state.validateInteger("offset", 0L, Int.MAX_VALUE.toLong()) ||
                !state.validateInteger("progress_ppm", 0L, 1_000_000L) ||
                !state.validateInteger("observed_at_ms", 1000L, 2147483647_000L)
            ) return false
            if (!state.isNull("device_name")) {
                val name = state.opt("device_name") as? String ?: return false
                if (name.codePointCount(0, name.length) > 64) return false
            }
            // chapter_page and chapter_total_pages must both be present or both be null; when
            // present, the total must be at least the page, so page 3 of 2 fails.
            val hasPage = !state.isNull("chapter_page")
            if (hasPage != !state.isNull("chapter_total_pages")) return false
            !hasPage || (
                state.validateInteger("chapter_page", 1L, Int.MAX_VALUE.toLong()) &&
                    state.validateInteger(
                        "chapter_total_pages",
                        state.getLong("chapter_page"),
                        Int.MAX_VALUE.toLong(),
                    )
                )
        }.getOrDefault(false)
    }

    /**
     * A null result from ReaderWire.integer fails, and both bounds are inclusive.
     */
    private fun JSONObject.validateInteger(name: String, min: Long, max: Long): Boolean =
        ReaderWire.integer(opt(name))?.let { it in min..max } == true
}
