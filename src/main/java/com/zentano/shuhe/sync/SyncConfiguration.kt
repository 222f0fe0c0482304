/*
 * Applies SharedPreferences edits one at a time and stamps each applied edit with an incremented
 * configuration epoch. When asked, it also records that epoch as the last auth-change epoch.
 */
package com.zentano.shuhe.sync

import android.content.SharedPreferences

object SyncConfiguration {
    const val EPOCH = "configuration_epoch"
    private const val LAST_AUTH_CHANGE_EPOCH = "last_auth_change_epoch"
    val lock = Any()

    // Applies the edit only when changed() reports a change, bumping the configuration epoch.
    fun update(
        prefs: SharedPreferences,
        changed: () -> Boolean,
        authChange: Boolean = false,
        edit: SharedPreferences.Editor.() -> Unit
    ) {
        // The shared lock keeps two callers from reading the same epoch and writing the same next
        // value.
        synchronized(lock) {
            if (!changed()) return
            val current = prefs.getLong(EPOCH, 0L)
            // Once the epoch reaches Long.MAX_VALUE, no further edit is applied and the call
            // throws.
            check(current < Long.MAX_VALUE) { "同步配置版本已耗尽" }
            // The edit, the new epoch and any auth-change epoch go into one synchronous commit, so
            // they are written together.
            val committed = prefs.edit().apply(edit).putLong(EPOCH, current + 1L).also {
                if (authChange) it.putLong(LAST_AUTH_CHANGE_EPOCH, current + 1L)
            }.commit()
            check(committed)
        }
    }
}
