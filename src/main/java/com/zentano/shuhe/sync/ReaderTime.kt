/*
 * Computes local calendar values for an epoch-millisecond instant in a given time zone: the
 * yyyy-MM-dd date, the UTC offset in minutes, and the next local midnight. boundaries chains
 * nextMidnight calls, so each tick it returns is the midnight after the previous one.
 */
package com.zentano.shuhe.sync

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 阅读时间工具：本地日期/偏移/零点边界计算。 */
object ReaderTime {
    /** `atMs` 在 `zone` 下的本地日期（yyyy-MM-dd）。 */
    fun localDate(atMs: Long, zone: TimeZone): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // callers.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = zone }
        return fmt.format(Date(atMs))
    }

    /** `atMs` 处 `zone` 相对 UTC 的偏移（分钟）。 */
    fun offsetMinutes(atMs: Long, zone: TimeZone): Int = zone.getOffset(atMs) / 60_000

    /** 下一个本地零点（毫秒）。 */
    fun nextMidnight(atMs: Long, zone: TimeZone): Long {
        val c = Calendar.getInstance(zone)
        c.timeInMillis = atMs
        // Adding a day before zeroing the time makes an input exactly at midnight yield the
        // following midnight rather than itself, which lets the boundaries loop advance.
        c.add(Calendar.DATE, 1)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** `(fromMs, toMs]` 内所有本地零点 tick（升序）。 */
    fun boundaries(fromMs: Long, toMs: Long, zone: TimeZone): List<Long> {
        if (toMs <= fromMs) return emptyList()
        val result = mutableListOf<Long>()
        var t = nextMidnight(fromMs, zone)
        while (t <= toMs) {
            result.add(t)
            t = nextMidnight(t, zone)
        }
        return result
    }
}
