/*
 * Waits out the rest of the target interval since checkedAt plus 20 ms, then closes both
 * co-reading dialogs and refreshes.
 */
package com.zentano.shuhe.ui.reader

import android.os.SystemClock
import kotlinx.coroutines.delay

internal class CoReadingRefreshDelay(
  private val target: Long,
  private val checkedAt: Long,
  private val activity: ReaderActivity,
) {
  suspend fun run() {
    // For example, a target of 5000 checked 3000 ms ago waits 2020 ms, and an overdue check waits
    // 20 ms.
    val wait = (target - (SystemClock.elapsedRealtime() - checkedAt))
      .coerceAtLeast(0L) + 20L
    delay(wait)
    activity.coReadingPanel?.dismiss()
    activity.coReadingPeerDialog?.dismiss()
    activity.refreshCoReading()
  }
}
