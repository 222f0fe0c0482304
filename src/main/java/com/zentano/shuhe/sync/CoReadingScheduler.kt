/*
 * Schedules background co-reading refreshes through CoReadingSyncEngine and drops any request made
 * within 30 seconds of the last accepted one for the same key. Both entry points wrap their work
 * in a suspend lambda, then hand it to launchOverride when that is set, or else launch it on the
 * app scope's IO dispatcher.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.ShuheApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 同读缓存的刷新入口。
 *
 * 调用方可以频繁请求刷新；这里按 key 做 30s 防抖，窗口内的重复请求直接忽略。
 */
object CoReadingScheduler {

    private const val LAST_AT = "co_reading_refresh_at"
    private const val DEBOUNCE_MS = 30_000L

    /**
     * 防抖后刷新同读缓存。bookSha256 为 null 时用全局防抖 key，非空时按书分开防抖。
     * 刷新失败被忽略；onComplete 不为空时在主线程回调。
     */
    fun request(context: Context, bookSha256: String? = null, onComplete: (() -> Unit)? = null) {
        val app = context.applicationContext
        val run: suspend () -> Unit = run@{
            val prefs = app.getSharedPreferences("co_reading", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // A book "abc" uses key "co_reading_refresh_at:abc", so throttling one book never
            // blocks another book or the global refresh.
            val key = if (bookSha256 == null) LAST_AT else "$LAST_AT:$bookSha256"
            val last = prefs.getLong(key, 0L)
            if (now - last < DEBOUNCE_MS) return@run
            // The timestamp is stored before refreshing, so a failed refresh at t=0 still drops a
            // retry at t=10000.
            prefs.edit().putLong(key, now).apply()
            runCatching { CoReadingSyncEngine.refresh(app, bookSha256) }
            // A debounced request returns early and never calls onComplete.
            if (onComplete != null) {
                withContext(Dispatchers.Main) { onComplete() }
            }
        }
        // The override is read once into a local, so the null check and the call see the same
        // value.
        val override = launchOverride
        if (override != null) {
            override(run)
        } else {
            ShuheApp.appScope.launch(Dispatchers.IO) { run() }
        }
    }

    /** 同步 WebDAV 配置相关的同读数据，失败被忽略。 */
    fun requestDavProfile(context: Context) {
        val app = context.applicationContext
        val run: suspend () -> Unit = {
            runCatching { CoReadingSyncEngine.syncDavProfile(app) }
        }
        val override = launchOverride
        if (override != null) {
            override(run)
        } else {
            ShuheApp.appScope.launch(Dispatchers.IO) { run() }
        }
    }

    // 非空时由它代替默认的 IO 调度来启动任务。
    internal var launchOverride: ((suspend () -> Unit) -> Unit)? = null

}
