/*
 * Supplies the reader clock from the device: wall time, elapsed time since boot including deep
 * sleep, and the default zone.
 */
package com.zentano.shuhe.sync

import android.os.SystemClock
import java.util.TimeZone

/** 设备自身的时钟与时区。 */
object DeviceReaderClock : ReaderClock {
    override fun wallMs(): Long = System.currentTimeMillis()
    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
    override fun zone(): TimeZone = TimeZone.getDefault()
}
