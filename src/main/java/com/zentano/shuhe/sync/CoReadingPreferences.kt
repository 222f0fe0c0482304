/*
 * Persists co-reading settings in one private SharedPreferences file: overlay switches, the set of
 * disabled group uids as a JSON array, the last reported WebDAV identity fingerprint and time, and
 * per-sha256 download backoff records as JSON objects. Group toggles and pruning read the set,
 * change it and write it back through save, with the pruning rule delegated to CoReadingPrune.
 * Each download failure increments a stored attempt count and schedules retryAt from
 * CoReadingRetry; clearing deletes the key so backoff restarts. Every write uses apply, so it is
 * asynchronous.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * 共读自身的设置：悬浮图标开关与变暗状态、被关掉的分组、身份上报记录、文档下载退避记录。
 */
class CoReadingPreferences(private val prefs: SharedPreferences) {

    /**
     * Uses the application context, so no Activity context is retained.
     */
    constructor(context: Context) :
        this(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))

    var overlayEnabled: Boolean
        get() = prefs.getBoolean(K_ENABLED, true)
        set(v) = prefs.edit().putBoolean(K_ENABLED, v).apply()

    /** 悬浮图标是否处于变暗状态。 */
    var dimmed: Boolean
        get() = prefs.getBoolean(K_DIMMED, false)
        set(v) = prefs.edit().putBoolean(K_DIMMED, v).apply()

    /**
     * 存的是被关掉的分组 uid 集合——默认全部启用，新加入的分组自动可见。
     * 读取或解析失败时视为没有被关掉的分组。
     */
    val disabledGroups: Set<String>
        get() {
            return runCatching {
                // The return exits the getter at once with an empty set when nothing is stored.
                val raw = prefs.getString(K_DISABLED_GROUPS, null) ?: return emptySet()
                val json = JSONArray(raw)
                (0 until json.length()).mapNotNull { json.optString(it).takeIf(String::isNotBlank) }.toSet()
            }.getOrDefault(emptySet())
        }

    fun setGroupEnabled(groupUid: String, enabled: Boolean) {
        // Re-parses the stored set on every call; enabling an unlisted uid or disabling an already
        // disabled one leaves the set unchanged but still writes it.
        val disabled = disabledGroups.toMutableSet()
        if (enabled) disabled.remove(groupUid) else disabled.add(groupUid)
        save(disabled)
    }

    /**
     * 用可见分组列表裁掉已不存在的分组的开关状态；活着的分组的开关（包括被关掉的）原样保留。
     * [activeUids] 为 null 时什么也不做。
     */
    fun pruneGroups(activeUids: Collection<String>?) {
        activeUids ?: return
        val kept = CoReadingPrune.retainedGroupUids(disabledGroups, activeUids)
        // Skips the write when no uid was removed.
        if (kept != disabledGroups) save(kept)
    }

    private fun save(groups: Set<String>) {
        prefs.edit().putString(K_DISABLED_GROUPS, JSONArray(groups.toList()).toString()).apply()
    }

    /** 上次上报过的 WebDAV 身份指纹（见 [profileFingerprint]）。 */
    internal var reportedProfile: String?
        get() = prefs.getString(K_REPORTED_PROFILE, null)
        set(v) = prefs.edit().putString(K_REPORTED_PROFILE, v).apply()

    /** 上次上报身份的时间（epoch 毫秒），0 表示没有记录。 */
    internal var reportedProfileAt: Long
        get() = prefs.getLong("reported_dav_profile_at", 0L)
        set(v) = prefs.edit().putLong("reported_dav_profile_at", v).apply()

    /** 把身份（root + endpoint）压成一个可比较的字符串，两段以 NUL 分隔。 */
    internal fun profileFingerprint(root: String, endpoint: String): String = root + "\u0000" + endpoint

    /** 该 sha256 下次允许重试的时间（epoch 毫秒）。无记录返回 0，即可立即重试。 */
    internal fun downloadRetryAt(sha256: String): Long = runCatching {
        val raw = prefs.getString(downloadKey(sha256), null) ?: return@runCatching 0L
        val o = JSONObject(raw)
        // A record with zero or fewer attempts counts as no backoff.
        if (o.optInt("attempts", 0) <= 0) 0L else o.optLong("retryAt", 0L)
    }.getOrDefault(0L)

    /** 记一次失败并按退避算出下次可重试的时间；返回累计失败次数。 */
    internal fun recordDownloadFailure(sha256: String, now: Long): Int {
        val attempts = runCatching {
            // A missing or unreadable record falls back to zero attempts, so the first failure
            // stores attempts 1 and retryAt now + 30000.
            JSONObject(prefs.getString(downloadKey(sha256), null) ?: "").optInt("attempts", 0)
        }.getOrDefault(0) + 1
        val retryAt = now + CoReadingRetry.delayMs(attempts)
        prefs.edit()
            .putString(downloadKey(sha256), JSONObject().put("attempts", attempts).put("retryAt", retryAt).toString())
            .apply()
        return attempts
    }

    /** 清掉该 sha256 的退避记录，之后的失败重新从首档起算。 */
    internal fun clearDownloadRetry(sha256: String) {
        // Checking contains first avoids an edit when no record exists.
        if (prefs.contains(downloadKey(sha256))) prefs.edit().remove(downloadKey(sha256)).apply()
    }

    /**
     * Each sha256 gets its own key under the download_retry: prefix.
     */
    private fun downloadKey(sha256: String) = "$K_DOWNLOAD_RETRY$sha256"

    private companion object {
        const val PREFS = "co_reading"
        const val K_ENABLED = "overlay_enabled"
        const val K_DIMMED = "overlay_dimmed"
        const val K_DISABLED_GROUPS = "disabled_groups"
        const val K_REPORTED_PROFILE = "reported_dav_profile"
        const val K_DOWNLOAD_RETRY = "download_retry:"
    }
}
