/*
 * Builds the active ReaderTarget from NoteStore settings under SyncConfiguration.lock, validating
 * the endpoint and using a hex SHA-256 of the token as fingerprint. current adds the enabled check
 * on top of configured; partition picks the state key by whether an identity is stored.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ShuheDatabase
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object ReaderTargets {
    fun current(context: Context): ReaderTarget? = synchronized(SyncConfiguration.lock) {
        val store = NoteStore(context)
        if (!store.enabled) null else configured(context)
    }

    fun configured(context: Context): ReaderTarget? = synchronized(SyncConfiguration.lock) {
        val store = NoteStore(context)
        if (!store.isConfigured()) return@synchronized null
        val endpoint = normalize(store.endpoint) ?: return@synchronized null
        val token = store.loadToken()
        store.ensureAuthEpochEvidence()
        ReaderTarget(endpoint, token, sha256(token), store.deviceUid(), store.configurationEpoch)
    }

    fun normalize(raw: String, allowPrivateTestHttp: Boolean = false): String? = runCatching {
        val uri = URI(raw.trim().trimEnd('/'))
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "https" && scheme != "http") return null
        val host = uri.host
        if (host.isNullOrBlank() || uri.userInfo != null || uri.query != null || uri.fragment != null) return null
        val normalizedHost = uri.host.lowercase(Locale.ROOT)
        // Plain http passes only for loopback and the emulator host address, or private IPv4
        // addresses when allowPrivateTestHttp is set.
        if (scheme == "http" &&
            normalizedHost !in setOf("localhost", "127.0.0.1", "10.0.2.2") &&
            !(allowPrivateTestHttp && isPrivateTestHost(normalizedHost))
        ) return null
        val port = if (uri.port > 0) ":${uri.port}" else ""
        "$scheme://$normalizedHost$port${uri.rawPath.orEmpty().trimEnd('/')}"
    }.getOrNull()

    private fun isPrivateTestHost(host: String): Boolean {
        val parts = host.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        // Rejects forms like "010" or "+1" that toIntOrNull accepts but that differ from the
        // canonical number.
        if (host.split('.').zip(parts).any { (original, parsed) -> original != parsed.toString() }) return false
        // Matches the 10/8, 172.16/12 and 192.168/16 private ranges.
        return parts[0] == 10 || (parts[0] == 172 && parts[1] in 16..31) || (parts[0] == 192 && parts[1] == 168)
    }

    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    suspend fun partition(db: ShuheDatabase, target: ReaderTarget): Pair<String, String?> {
        val identity = db.readerSyncDao().identity(target.endpoint, target.fingerprint)
        return identity?.let { target.accountKey(it.accountUid) to it.accountUid } ?: (target.unboundKey to null)
    }
}
