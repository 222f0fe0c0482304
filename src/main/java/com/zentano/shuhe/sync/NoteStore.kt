/*
 * Persists sync settings, the device identifier and sync bookkeeping in one private
 * SharedPreferences file. Endpoint, token and switch changes go through SyncConfiguration.update.
 * Progress-refresh, complete-run and reconcile markers are written under SyncConfiguration.lock,
 * and only while the given ReaderTarget still equals ReaderTargets.current. These markers are
 * tagged with the target's configurationEpoch and are read back by comparing against it. Restore
 * checkpoints and reconcile rounds share keys that restoreKey builds from a SHA-256 digest.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray

/**
 * 轻量配置存储：云端 API 地址/访问令牌/开关、设备标识、同步进度、上次上传摘要。
 */
class NoteStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val appContext = context.applicationContext

    /**
     * A blank stored value reads as DEFAULT_ENDPOINT, so the getter never returns blank, even
     * though the setter may store a blank trimmed string.
     */
    var endpoint: String
        get() = prefs.getString(K_ENDPOINT, DEFAULT_ENDPOINT).orEmpty().ifBlank { DEFAULT_ENDPOINT }
        set(v) {
            val value = v.trim()
            // The change test substitutes the default for blank input before comparing, so
            // clearing the field while the default is in effect counts as no change.
            SyncConfiguration.update(prefs, { value.ifBlank { DEFAULT_ENDPOINT } != endpoint }, true) {
                putString(K_ENDPOINT, value)
                clearDisplayedStatus(this)
            }
        }

    fun loadToken(): String = prefs.getString(K_TOKEN, "").orEmpty()

    fun saveToken(v: String) {
        val value = v.trim()
        SyncConfiguration.update(prefs, { value != loadToken() }, true) {
            putString(K_TOKEN, value)
            clearDisplayedStatus(this)
        }
    }

    /**
     * Writes into the caller's editor without committing, so the status reset lands in the same
     * write as the endpoint or token change.
     */
    private fun clearDisplayedStatus(editor: SharedPreferences.Editor) {
        editor.putLong(K_LAST_AT, 0L).putString(K_LAST_SUMMARY, "").putString(K_LAST_ERROR, "")
    }

    var enabled: Boolean
        get() = prefs.getBoolean(K_ENABLED, false)
        set(v) {
            // Unlike endpoint and token, toggling passes no third argument to update and keeps the
            // displayed status.
            SyncConfiguration.update(prefs, { v != enabled }) { putBoolean(K_ENABLED, v) }
        }

    internal val configurationEpoch: Long get() = prefs.getLong("configuration_epoch", 0L)
    /**
     * An absent value reads as Long.MAX_VALUE rather than 0 until ensureAuthEpochEvidence seeds
     * it.
     */
    internal val lastAuthChangeEpoch: Long get() = prefs.getLong("last_auth_change_epoch", Long.MAX_VALUE)

    /**
     * Seeds the value once with the current configuration epoch and never overwrites an existing
     * one; a failed commit throws IllegalStateException.
     */
    internal fun ensureAuthEpochEvidence() {
        synchronized(SyncConfiguration.lock) {
            if (!prefs.contains("last_auth_change_epoch") &&
                !prefs.edit().putLong("last_auth_change_epoch", configurationEpoch).commit()
            ) {
                error("Check failed.")
            }
        }
    }

    /**
     * Marks the refresh as due at once (retry time 0) and drops the complete-run marker, so
     * hasCompleteRun turns false for this epoch.
     */
    internal fun requestProgressRefresh(target: ReaderTarget) {
        synchronized(SyncConfiguration.lock) {
            if (ReaderTargets.current(appContext) == target &&
                !prefs.edit().putLong("progress_refresh_epoch", target.configurationEpoch)
                    .putLong("progress_refresh_retry_at", 0L)
                    .remove("complete_run_epoch")
                    .commit()
            ) error("Check failed.")
        }
    }

    /**
     * An absent key reads as -1, so only a request stamped with this target's epoch counts as
     * pending.
     */
    internal fun hasPendingProgressRefresh(target: ReaderTarget): Boolean =
        prefs.getLong("progress_refresh_epoch", -1L) == target.configurationEpoch

    /**
     * Returns null when nothing is pending; otherwise it returns the retry time, for example 0
     * right after a request, meaning due now.
     */
    internal fun progressRefreshDueAt(target: ReaderTarget): Long? =
        prefs.getLong("progress_refresh_retry_at", 0L).takeIf {
            hasPendingProgressRefresh(target)
        }

    internal fun deferProgressRefresh(target: ReaderTarget, retryAt: Long) {
        synchronized(SyncConfiguration.lock) {
            // The retry time moves only while the refresh is still pending, so deferring cannot
            // recreate a completed request.
            if (ReaderTargets.current(appContext) == target && hasPendingProgressRefresh(target) &&
                !prefs.edit().putLong("progress_refresh_retry_at", retryAt).commit()
            ) error("Check failed.")
        }
    }

    internal fun completeProgressRefresh(target: ReaderTarget) {
        synchronized(SyncConfiguration.lock) {
            if (ReaderTargets.current(appContext) == target &&
                !prefs.edit()
                    .remove("progress_refresh_epoch")
                    .remove("progress_refresh_retry_at")
                    .commit()
            ) error("Check failed.")
        }
    }

    internal fun recordCompleteRun(target: ReaderTarget) {
        synchronized(SyncConfiguration.lock) {
            if (ReaderTargets.current(appContext) == target &&
                !prefs.edit().putLong("complete_run_epoch", target.configurationEpoch).commit()
            ) error("Check failed.")
        }
    }

    internal fun invalidateCompleteRun(target: ReaderTarget) {
        synchronized(SyncConfiguration.lock) {
            if (ReaderTargets.current(appContext) == target &&
                !prefs.edit().remove("complete_run_epoch").commit()
            ) error("Check failed.")
        }
    }

    internal fun hasCompleteRun(target: ReaderTarget): Boolean =
        prefs.getLong("complete_run_epoch", -1L) == target.configurationEpoch

    /**
     * Returns null if no round was ever saved, but an empty list once an empty remainder was
     * saved; hasIncompleteReconcile treats these differently.
     */
    internal fun reconcileRound(key: String): List<String>? {
        val raw = prefs.getString(restoreKey("$key:reconcile-round", "books"), null) ?: return null
        val values = JSONArray(raw)
        return (0 until values.length()).map(values::getString)
    }

    internal fun saveReconcileRound(
        target: ReaderTarget,
        key: String,
        remaining: List<String>,
    ): Boolean = synchronized(SyncConfiguration.lock) {
        // Returns false without writing when the target was replaced; a failed commit throws
        // instead of returning.
        if (ReaderTargets.current(appContext) != target) return false
        val editor = prefs.edit()
            .putString(restoreKey("$key:reconcile-round", "books"), JSONArray(remaining).toString())
        // An empty remainder also drops the round's retry time.
        if (remaining.isEmpty()) editor.remove(restoreKey("$key:reconcile-round", "retry"))
        check(editor.commit())
        true
    }

    internal fun deferReconcile(target: ReaderTarget, key: String, retryAt: Long) {
        synchronized(SyncConfiguration.lock) {
            if (ReaderTargets.current(appContext) == target && hasIncompleteReconcile(key) &&
                !prefs.edit().putLong(restoreKey("$key:reconcile-round", "retry"), retryAt).commit()
            ) error("Check failed.")
        }
    }

    /**
     * Returns null when the reconcile is finished or never started, and 0 when it is unfinished
     * but was never deferred.
     */
    internal fun reconcileDueAt(key: String): Long? =
        prefs.getLong(restoreKey("$key:reconcile-round", "retry"), 0L)
            .takeIf { hasIncompleteReconcile(key) }

    /**
     * With a saved round, the reconcile is unfinished while items remain. Without one, any String
     * value other than "done" under the digest prefix of "$key:reconcile" counts; round entries
     * hash "$key:reconcile-round", so they never match that prefix.
     */
    internal fun hasIncompleteReconcile(key: String): Boolean =
        reconcileRound(key)?.isNotEmpty() ?: prefs.all.any { (candidate, value) ->
            candidate.startsWith(restoreKey("$key:reconcile", "")) && value is String && value != "done"
        }

    /**
     * The status fields are written with apply, which is asynchronous and reports no failure,
     * unlike the checked commits elsewhere.
     */
    var lastUploadAt: Long
        get() = prefs.getLong(K_LAST_AT, 0L)
        set(v) { prefs.edit().putLong(K_LAST_AT, v).apply() }

    var lastSummary: String
        get() = prefs.getString(K_LAST_SUMMARY, "").orEmpty()
        set(v) { prefs.edit().putString(K_LAST_SUMMARY, v).apply() }

    var lastError: String
        get() = prefs.getString(K_LAST_ERROR, "").orEmpty()
        set(v) { prefs.edit().putString(K_LAST_ERROR, v).apply() }

    fun restoreCheckpoint(accountKey: String, hash: String): String? =
        prefs.getString(restoreKey(accountKey, hash), null)

    fun saveRestoreCheckpoint(accountKey: String, hash: String, cursor: String) {
        check(prefs.edit().putString(restoreKey(accountKey, hash), cursor).commit())
    }

    /**
     * SHA-256 of the account key becomes 64 lowercase hex characters, and the suffix is appended
     * verbatim, for example restore:<64 hex>:books.
     */
    private fun restoreKey(accountKey: String, hash: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(accountKey.toByteArray(Charsets.UTF_8))
        return "restore:${digest.joinToString("") { "%02x".format(it) }}:$hash"
    }

    /**
     * Because the endpoint getter never yields blank, the result depends on the token alone.
     */
    fun isConfigured(): Boolean = endpoint.isNotBlank() && loadToken().isNotBlank()
    /** 返回本安装的设备标识；缺少本地标记文件（新安装或备份恢复）时重新生成。 */
    fun deviceUid(): String = synchronized(deviceUidLock) {
        val marker = File(appContext.noBackupFilesDir, DEVICE_UID_MARKER)
        val stored = prefs.getString(K_DEVICE_UID, null)
        // Runs once per preference file, before any regeneration. The current identifier is kept
        // as the legacy writer unless it was already flagged as restored.
        if (!prefs.getBoolean("legacy_reading_writer_captured", false)) {
            check(prefs.edit().apply {
                putBoolean("legacy_reading_writer_captured", true)
                if (stored != null && !writerWasRestored) putString("legacy_reading_writer_uid", stored)
            }.commit())
        }
        // A backed-up preference is not enough proof of a surviving installation. The marker lives in the
        // device-local no-backup area, so a fresh install or restore gets a new identifier.
        if (marker.isFile && stored != null) return@synchronized stored
        val uid = UUID.randomUUID().toString()
        // A stored identifier reaching this point means the marker was missing, so the old value
        // is flagged as restored.
        check(prefs.edit().putString(K_DEVICE_UID, uid).apply {
            if (stored != null) {
                // The previous identifier came from a restored backup.
                putBoolean("reader_writer_restored", true)
            }
        }.commit())
        // The marker is created only after the new identifier commits; if it is still absent, the
        // next call generates another identifier.
        if (!marker.isFile) check(marker.createNewFile())
        uid
    }
    internal val writerWasRestored: Boolean get() = prefs.getBoolean("reader_writer_restored", false)

    internal val legacyReadingWriter: String? get() =
        prefs.getString("legacy_reading_writer_uid", null)

    private companion object {
        // Held by the companion, so deviceUid calls from every NoteStore instance serialize on one
        // lock.
        private val deviceUidLock = Any()
        private const val PREFS = "note"
        private const val K_DEVICE_UID = "reader_device_uid"
        private const val DEVICE_UID_MARKER = "reader-device-uid-v1"
        private const val K_ENDPOINT = "endpoint"
        private const val K_TOKEN = "token"
        private const val K_ENABLED = "enabled"
        private const val K_LAST_AT = "last_upload_at"
        private const val K_LAST_SUMMARY = "last_summary"
        private const val K_LAST_ERROR = "last_error"

        /** 未配置端点时使用的默认地址。 */
        const val DEFAULT_ENDPOINT = "https://reader.example"
    }
}
