/*
 * Records a point in time as paired wall-clock and uptime timestamps and checks how much of a
 * five-minute lifetime is left. Leases are stored as JSON tagged with an owner string.
 */
package com.zentano.shuhe.sync

import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

data class CoReadingCacheLease(
    val wall: Long,
    val uptime: Long,
) {
    /**
     * Returns 0 if either clock went backwards or the two ages differ by over 2 s. Otherwise it
     * returns TTL minus the larger age: ages 60000 and 60500 leave 239500 ms.
     */
    fun remaining(now: CoReadingCacheLease): Long {
        if (wall < 0 || uptime < 0 || now.wall < wall || now.uptime < uptime) return 0
        val wallAge = now.wall - wall
        val uptimeAge = now.uptime - uptime
        if (wallAge < 0 || uptimeAge < 0 || abs(wallAge - uptimeAge) > CLOCK_TOLERANCE_MS) return 0
        return (TTL_MS - max(wallAge, uptimeAge)).coerceAtLeast(0)
    }

    fun encode(owner: String): String = JSONObject()
        .put("owner", owner)
        .put("wall", wall)
        .put("uptime", uptime)
        .toString()

    companion object {
        const val TTL_MS = 300_000L
        private const val CLOCK_TOLERANCE_MS = 2_000L

        fun now(): CoReadingCacheLease =
            CoReadingCacheLease(System.currentTimeMillis(), SystemClock.elapsedRealtime())

        // A null payload, malformed JSON or an owner mismatch yields null instead of throwing.
        fun decode(payload: String?, owner: String?): CoReadingCacheLease? = runCatching {
            val json = JSONObject(requireNotNull(payload))
            require(owner != null && json.getString("owner") == owner)
            CoReadingCacheLease(json.getLong("wall"), json.getLong("uptime"))
        }.getOrNull()
    }
}
