/*
 * Reports which sync paths are set up and starts them: a full DAV sync through the scheduler and a
 * reader drain on the app scope.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.ShuheApp
import kotlinx.coroutines.launch

object SyncActions {
    data class Enabled(val reader: Boolean, val dav: Boolean) { val any: Boolean get() = reader || dav }

    fun enabled(context: Context): Enabled {
        val reader = ReaderTargets.current(context) != null
        val dav = SyncStore(context).let { it.enabled && it.isConfigured() }
        return Enabled(reader, dav)
    }

    fun request(context: Context): Enabled {
        val enabled = enabled(context)
        val app = context.applicationContext
        // A full DAV sync is requested only when SyncEngine reports that it is not busy.
        if (enabled.dav && !SyncEngine.isBusy()) SyncScheduler.requestFull(app)
        // The reader drain starts only when no reader activity is recorded, and it is given the
        // application context rather than the caller's.
        if (enabled.reader && SyncStatusProjection.readerActivity.value == null) {
            ShuheApp.appScope.launch { ReaderSyncEngine.drain(app, true, true) }
        }
        return enabled
    }
}
