/*
 * Maps a failure count to exponential download backoff, capped at six hours.
 */
package com.zentano.shuhe.sync

/**
 * 文档下载失败的指数退避：首档 30 秒，每多失败一次加倍，上限 6 小时。
 */
object CoReadingRetry {
    const val MAX_DELAY_MS = 6 * 60 * 60 * 1_000L
    /** 失败 [attempts] 次后，下次允许尝试前的等待时长（毫秒）。 */
    fun delayMs(attempts: Int): Long {
        if (attempts <= 0) return 0
        // For example, attempts 3 gives 30000 shl 2 = 120000 ms.
        return minOf(MAX_DELAY_MS, 30_000L shl minOf(attempts - 1, 20))
    }
}
