/*
 * Turns millisecond durations and byte counts into display strings, each by taking the first
 * matching range in a when.
 */
package com.zentano.shuhe.ui.settings

import java.util.concurrent.TimeUnit

/**
 * 把一段毫秒时长格式化成文本。
 *
 * - < 1 min：显示秒，至少为 1。
 * - < 1 h  ：只显示分钟。
 * - ≥ 1 h  ：显示小时 + 分钟，秒舍弃。
 * - ≤ 0    ：返回空串。
 */
object DurationFormat {
    fun human(ms: Long): String {
        if (ms <= 0) return ""
        val seconds = TimeUnit.MILLISECONDS.toSeconds(ms)
        val hours = TimeUnit.MILLISECONDS.toHours(ms)
        // Minutes are the remainder after whole hours; for example, 3,723,000 ms gives hours 1 and
        // minutes 62 % 60 = 2.
        val minutes = (TimeUnit.MILLISECONDS.toMinutes(ms) % 60)
        return when {
            // 不足 1 秒也至少给出 1 秒（避免显示 "0"）。
            seconds < 1 -> "1 秒"
            // 小于 1 分钟：只显示秒。
            seconds < 60 -> "${seconds} 秒"
            // 小于 1 小时：只显示分钟。
            hours <= 0 -> "${minutes} 分钟"
            // ≥ 1 小时：只到分钟，秒不展示。
            else -> "${hours} 小时 ${minutes} 分钟"
        }
    }

    /** 按字节数分档（GB / MB / KB / 字节）格式化体积。 */
    fun size(bytes: Long): String = when {
        // Thresholds are powers of 1024 and format uses the default locale; for example, 1,572,864
        // bytes gives "1.5 MB".
        bytes >= 1024L * 1024L * 1024L -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
        bytes >= 1024L * 1024L -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        bytes >= 1024L -> "%.1f KB".format(bytes / 1024.0)
        else -> "${bytes} 字节"
    }
}
