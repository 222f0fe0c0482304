/*
 * Supplies wall-clock time, elapsed time and time zone for reading sync.
 */
package com.zentano.shuhe.sync

import java.util.TimeZone

/** 阅读同步使用的时钟与时区来源。 */
interface ReaderClock {
    fun wallMs(): Long
    fun elapsedMs(): Long
    fun zone(): TimeZone
}
