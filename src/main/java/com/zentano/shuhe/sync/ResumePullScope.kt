/*
 * Builds hex SHA-256 scope keys from sync configuration values, so equal inputs give the same key;
 * dav returns null when DAV progress sync does not apply.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ShuheDatabase
import java.security.MessageDigest

internal object ResumePullScope {
    /**
     * Parts are joined with a NUL separator before hashing, so ("ab","c") and ("a","bc") give
     * different digests.
     */
    private fun digest(vararg parts: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(parts.joinToString("\u0000").toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Shards are sorted first, so the key does not depend on the order of the list.
     */
    fun index(fingerprint: String, target: String, shards: List<String>): String =
        digest(fingerprint, target, shards.sorted().joinToString(","))

    fun reader(target: ReaderTarget, partition: String): String =
        digest(target.endpoint, target.fingerprint, target.configurationEpoch.toString(), target.deviceUid, partition)

    suspend fun dav(context: Context, db: ShuheDatabase, fingerprint: String, requireProgress: Boolean = true): String? {
        val store = SyncStore(context)
        // Returns null when sync is off, progress sync is required but disabled, or the stored
        // full fingerprint differs from the given one.
        if (!store.enabled || (requireProgress && !store.options.progress) || store.fullFingerprint() != fingerprint) return null
        val target = when (store.source) {
            "note" -> {
                val reader = ReaderTargets.configured(context) ?: return null
                val identity = db.readerSyncDao().identity(reader.endpoint, reader.fingerprint) ?: return null
                store.targetKey(identity.accountUid)
            }
            else -> store.targetKey()
        }
        return digest(fingerprint, target, NoteStore(context).deviceUid())
    }
}
