/*
 * Runs one co-reading refresh for the given hash and returns any thrown exception as a failed
 * Result.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.sync.CoReadingReport
import com.zentano.shuhe.sync.CoReadingSyncEngine

internal class CoReadingFetch(
  private val activity: ReaderActivity,
  private val hash: String,
) {
  suspend fun run(): Result<CoReadingReport?> = runCatching {
    CoReadingSyncEngine.refresh(activity, hash)
  }
}
