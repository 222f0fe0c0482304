/*
 * Turns a Retry-After header into an absolute epoch-millisecond time to wait until, accepting
 * delta seconds or an HTTP-date, while blank or unparseable input gives null.
 */
package com.zentano.shuhe.sync

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object ReaderRetryAfter {
    fun notBefore(header: String?, now: Long = System.currentTimeMillis()): Long? {
        val trimmed = header?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // Delta-seconds form; a value too large for Long means "never".
        if (trimmed.all { it in '0'..'9' }) {
            val seconds = trimmed.toLongOrNull() ?: return Long.MAX_VALUE
            // With now = 1000, any seconds above (Long.MAX_VALUE - 1000) / 1000 saturate to
            // Long.MAX_VALUE instead of wrapping negative.
            return if (seconds > (Long.MAX_VALUE - now) / 1000) Long.MAX_VALUE
            else now + seconds * 1000
        }
        // HTTP-date form.
        val parser = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
            isLenient = false
        }
        val position = ParsePosition(0)
        val parsed = parser.parse(trimmed, position) ?: return null
        // A partial parse, such as one with trailing text, is rejected.
        if (position.index != trimmed.length) return null
        // A date already past clamps to now.
        return maxOf(now, parsed.time)
    }
}
