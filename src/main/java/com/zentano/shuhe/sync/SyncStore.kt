/*
 * Persists sync settings in a private SharedPreferences file and resolves the effective endpoint,
 * user, password and root. When source is "note" these come from NoteStore; otherwise they are the
 * custom values. Configuration setters pass SyncConfiguration.update a predicate comparing the new
 * value with the current one. Full-sync bookkeeping pairs a requested counter and a completed
 * counter with a SHA-256 fingerprint of the resolved configuration, and coverage, blocks and shown
 * errors all hold only for the fingerprint they were recorded under. Construction runs one-time
 * migrations, each guarded by its own flag key.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.os.Build
import java.security.MessageDigest

/** Raw sync-preference model. */
class SyncStore(context: Context, private val note: NoteStore = NoteStore(context)) {
    /**
     * Application context kept for ReaderTargets.configured in targetKey.
     */
    private val contextForTargets = context.applicationContext
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        // Forces the typography option off once, then sets the flag so later user choices survive
        // restarts.
        if (!prefs.getBoolean(K_LOCAL_TYPO_MIGRATED, false)) {
            prefs.edit()
                .putBoolean(K_TYPO, false)
                .putBoolean(K_LOCAL_TYPO_MIGRATED, true)
                .apply()
        }
        // Passes the stored root, possibly null, through migrateLegacyRoot, writes it only when it
        // changed, and always sets the flag so this runs once.
        if (!prefs.getBoolean(K_ROOT_MIGRATED, false)) {
            val old = prefs.getString(K_ROOT, null)
            val migrated = SyncDefaults.migrateLegacyRoot(old)
            prefs.edit().apply {
                if (migrated != old) putString(K_ROOT, migrated)
                putBoolean(K_ROOT_MIGRATED, true)
            }.apply()
        }
    }

    /**
     * The setter trims before both comparing and storing, so "  x " and "x" count as the same
     * value.
     */
    var url: String
        get() = prefs.getString(K_URL, SyncDefaults.URL) ?: SyncDefaults.URL
        set(value) {
            SyncConfiguration.update(prefs, { value.trim() != url }) {
                putString(K_URL, value.trim())
            }
        }

    var username: String
        get() = prefs.getString(K_USER, "") ?: ""
        set(value) {
            SyncConfiguration.update(prefs, { value.trim() != username }) {
                putString(K_USER, value.trim())
            }
        }

    /**
     * Unlike url and username, the password is compared and stored exactly as given, without
     * trimming.
     */
    fun loadPassword(): String = prefs.getString(K_PASS, "") ?: ""
    fun savePassword(value: String) {
        SyncConfiguration.update(prefs, { value != loadPassword() }) {
            putString(K_PASS, value)
        }
    }

    /**
     * A missing or blank stored root reads as SyncDefaults.ROOT, and the setter compares the
     * sanitized form so equivalent inputs are not rewritten.
     */
    var root: String
        get() = prefs.getString(K_ROOT, SyncDefaults.ROOT)
            .takeUnless { it.isNullOrBlank() } ?: SyncDefaults.ROOT
        set(value) {
            SyncConfiguration.update(
                prefs, { SyncDefaults.sanitizeRoot(value) != root },
            ) {
                putString(K_ROOT, SyncDefaults.sanitizeRoot(value))
            }
        }

    /** Persisted as "note" or "custom"; when absent, DavSource.initial decides based on whether a custom password is saved. */
    var source: String
        get() = prefs.getString(K_SOURCE, null)
            ?: DavSource.initial(loadPassword().isNotBlank())
        set(value) {
            // Any value other than "custom" is stored as "note".
            val persisted = if (value == "custom") {
                "custom"
            } else {
                "note"
            }
            SyncConfiguration.update(prefs, { persisted != source }) {
                putString(K_SOURCE, persisted)
            }
        }

    /**
     * Re-reads source on every call, so each resolved value below follows a source change
     * immediately.
     */
    private val fromNote get() = source == "note"
    /**
     * In note mode, an endpoint that ReaderTargets cannot normalize becomes an empty string before
     * DavSource.noteUrl.
     */
    val resolvedUrl get() = if (fromNote)
        DavSource.noteUrl(ReaderTargets.normalize(note.endpoint).orEmpty())
    else url
    val resolvedUsername get() = if (fromNote) "shuhe" else username
    fun resolvedPassword() = if (fromNote) note.loadToken() else loadPassword()
    val resolvedRoot get() = if (fromNote) "shuhe" else root
    fun resolvedConfig() = WebDavConfig(
        resolvedUrl, resolvedUsername, resolvedPassword()
    )

    var enabled: Boolean
        get() = prefs.getBoolean(K_ENABLED, false)
        set(value) {
            SyncConfiguration.update(
                prefs,
                { value != enabled },
            ) { putBoolean(K_ENABLED, value) }
        }

    /**
     * All options default to true except typography, which defaults to false.
     */
    var options: SyncOptions
        get() = SyncOptions(
            prefs.getBoolean(K_BOOKS, true),
            prefs.getBoolean(K_HL, true),
            prefs.getBoolean(K_PROGRESS, true),
            prefs.getBoolean(K_LOG, true),
            prefs.getBoolean(K_TYPO, false),
        )
        set(value) {
            SyncConfiguration.update(prefs, { value != options }) {
                putBoolean(K_BOOKS, value.books)
                    .putBoolean(K_HL, value.highlights)
                    .putBoolean(K_PROGRESS, value.progress)
                    .putBoolean(K_LOG, value.log)
                    .putBoolean(K_TYPO, value.typography)
            }
        }

    /**
     * Status fields are written directly with apply(), outside SyncConfiguration.update.
     */
    var lastSyncAt: Long
        get() = prefs.getLong(K_LAST_AT, 0L)
        set(value) { prefs.edit().putLong(K_LAST_AT, value).apply() }

    var lastSummary: String
        get() = prefs.getString(K_LAST_SUMMARY, "") ?: ""
        set(value) { prefs.edit().putString(K_LAST_SUMMARY, value).apply() }

    var lastError: String
        get() = prefs.getString(K_LAST_ERROR, "") ?: ""
        set(value) {
            // Stores the configuration fingerprint alongside the error so currentError can tell
            // whether it still applies.
            prefs.edit()
                .putString(K_LAST_ERROR, value)
                .putString("error_fingerprint", fullFingerprint())
                .apply()
        }

    /**
     * Shows lastError only if it was recorded under the current fingerprint or the current
     * fingerprint is blocked; after a URL change, for example, the old error reads as empty.
     */
    internal val currentError: String
        get() = lastError.takeIf {
            prefs.getString("error_fingerprint", null) == fullFingerprint() ||
                isFullBlocked(fullFingerprint())
        }.orEmpty()

    /** Reserves one monotonic full-sync request; throws if the commit fails. */
    fun requestFull(): Long = synchronized(fullRequestLock) {
        // Commits synchronously and check() throws IllegalStateException on failure; the shared
        // lock keeps the increment from racing with recordFullSuccess.
        val next = prefs.getLong(K_FULL_REQUESTED, 0L) + 1
        check(prefs.edit().putLong(K_FULL_REQUESTED, next).commit())
        next
    }

    val fullRequested: Long get() = prefs.getLong(K_FULL_REQUESTED, 0L)
    val fullCompleted: Long get() = prefs.getLong(K_FULL_COMPLETED, 0L)

    /**
     * Joins the resolved values, options, enabled flag, stored epoch and, in note mode,
     * NoteStore's epoch with NUL separators, then hashes them into 64 hex characters. Any change,
     * including the password, yields a new fingerprint, and the separator keeps "ab"+"c" distinct
     * from "a"+"bc".
     */
    fun fullFingerprint(): String = synchronized(SyncConfiguration.lock) {
        listOf(
            resolvedUrl, resolvedUsername, resolvedPassword(), resolvedRoot,
            options.toString(), enabled.toString(),
            prefs.getLong(SyncConfiguration.EPOCH, 0L).toString(),
            if (fromNote) note.configurationEpoch.toString() else "",
        ).joinToString("\u0000").toByteArray()
            .let { MessageDigest.getInstance("SHA-256").digest(it) }
            .joinToString("") { "%02x".format(it) }
    }

    fun targetKey(accountUid: String? = null): String {
        val identity = if (fromNote) {
            accountUid?.let { "account:$it" }
                ?: "pending:${ReaderTargets.configured(contextForTargets)?.fingerprint.orEmpty()}"
        } else {
            resolvedUsername
        }
        return listOf(resolvedUrl.trimEnd('/'), identity, resolvedRoot)
            .joinToString("\u0000").toByteArray()
            .let { MessageDigest.getInstance("SHA-256").digest(it) }
            .joinToString("") { "%02x".format(it) }
    }

    fun recordFullSuccess(
        coveredRequest: Long, fingerprint: String, at: Long, summary: String,
    ) {
        // Drops the result if sync was disabled or the configuration changed since the fingerprint
        // was taken. maxOf keeps the completed counter monotonic, so with completed 5 and
        // coveredRequest 3 it stays 5. The commit also clears the error and any block.
        synchronized(fullRequestLock) {
            if (!enabled || fullFingerprint() != fingerprint) return
            check(prefs.edit()
                .putLong(K_LAST_AT, at)
                .putString(K_LAST_SUMMARY, summary)
                .putString(K_LAST_ERROR, "")
                .putLong(K_FULL_COMPLETED, maxOf(fullCompleted, coveredRequest))
                .putString(K_FULL_FINGERPRINT, fingerprint)
                .remove(K_FULL_BLOCKED_FINGERPRINT).commit())
        }
    }

    /**
     * With request 4, completed 5 and the same fingerprint this returns true; a different stored
     * fingerprint makes it false.
     */
    fun alreadyCovered(request: Long, fingerprint: String): Boolean =
        fullCompleted >= request &&
            prefs.getString(K_FULL_FINGERPRINT, null) == fingerprint

    fun isFullBlocked(fingerprint: String): Boolean =
        prefs.getString(K_FULL_BLOCKED_FINGERPRINT, null) == fingerprint

    /** Clears the blocker only if it belongs to this exact configuration fingerprint. */
    fun clearFullBlock(fingerprint: String) {
        if (isFullBlocked(fingerprint)) {
            prefs.edit().remove(K_FULL_BLOCKED_FINGERPRINT).apply()
        }
    }

    fun blockFull(fingerprint: String, message: String) {
        // Ignores stale fingerprints; the error is stored without error_fingerprint, and
        // currentError shows it through isFullBlocked instead.
        if (!enabled || fullFingerprint() != fingerprint) return
        prefs.edit()
            .putString(K_FULL_BLOCKED_FINGERPRINT, fingerprint)
            .putString(K_LAST_ERROR, message).apply()
    }

    /**
     * Falls back to Build.MODEL when no name is stored, and to "Android" when the model is blank.
     */
    var deviceName: String
        get() = prefs.getString(K_DEVICE, null)
            ?: Build.MODEL.takeUnless { it.isNullOrBlank() }
            ?: "Android"
        set(value) {
            prefs.edit().putString(K_DEVICE, value).apply()
        }

    /**
     * Note mode needs a configured NoteStore and an endpoint that normalizes; custom mode needs
     * url, username and password all non-blank.
     */
    fun isConfigured(): Boolean = if (fromNote)
        note.isConfigured() && ReaderTargets.normalize(note.endpoint) != null
    else
        url.isNotBlank() &&
            username.isNotBlank() &&
            loadPassword().isNotBlank()

    fun config() = resolvedConfig()

    private companion object {
        const val PREFS = "webdav"
        const val K_URL = "url"; const val K_USER = "username"
        const val K_PASS = "password"; const val K_ROOT = "root"
        const val K_BOOKS = "opt_books"; const val K_HL = "opt_highlights"
        const val K_PROGRESS = "opt_progress"; const val K_LOG = "opt_log"
        const val K_TYPO = "opt_typography"
        const val K_LOCAL_TYPO_MIGRATED = "local_typography_migrated"
        const val K_ROOT_MIGRATED = "shuhe_root_migrated"
        const val K_ENABLED = "enabled"
        const val K_LAST_AT = "last_sync_at"
        const val K_LAST_SUMMARY = "last_summary"; const val K_LAST_ERROR = "last_error"
        const val K_DEVICE = "device_name"
        const val K_FULL_REQUESTED = "full_requested"
        const val K_FULL_COMPLETED = "full_completed"
        const val K_FULL_FINGERPRINT = "full_fingerprint"
        const val K_FULL_BLOCKED_FINGERPRINT = "full_blocked_fingerprint"
        const val K_SOURCE = "source"
        // Lives in the companion, so every SyncStore instance in the process shares this one lock.
        val fullRequestLock = Any()
    }
}
