package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.DavEventEntity
import com.zentano.shuhe.data.db.DavSyncDao
import com.zentano.shuhe.data.db.ReaderIdentityEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DavEngine(
    val context: Context,
    val db: ShuheDatabase,
    private val store: SyncStore,
    val dao: DavSyncDao,
) {
    private var target: String? = null

    private suspend fun bindTarget(requireVerified: Boolean): Boolean {
        ensureCurrent()
        // Other sources need no account and return true without setting target.
        if (store.source != "note") return true
        val reader = ReaderTargets.configured(context)
        if (reader == null) {
            if (requireVerified) throw WebDavException(401, "光语未配置")
            return false
        }
        val cached = db.readerSyncDao().identity(reader.endpoint, reader.fingerprint)?.accountUid
        // A cached uid wins. Only a verified bind may ask the server; otherwise an unknown
        // identity returns false.
        val accountUid = cached ?: if (requireVerified)
            try {
                ReaderCooldownGateway(context, reader, ReaderClient(reader)).identity()
            } catch (e: ReaderApiException) {
                throw WebDavException(e.status, e.message.orEmpty(), e)
            }
        else return false
        ensureCurrent()
        // The identity lookup suspends, so the configuration is read again; if it changed
        // meanwhile, require throws rather than binding the old account.
        require(ReaderTargets.configured(context) == reader) { "同步配置已变化，请重试" }
        db.readerSyncDao().putIdentity(
            ReaderIdentityEntity(reader.endpoint, reader.fingerprint, accountUid, System.currentTimeMillis())
        )
        target = store.targetKey(accountUid)
        return true
    }

    internal suspend fun initializeTarget(root: String) = identityMutex.withLock {
        val marker = File(context.noBackupFilesDir, DEVICE_FILE)
        db.withTransaction {
            dao.initializeTarget(root, UUID.randomUUID().toString(), marker.absolutePath)
        }
        // Runs after the transaction commits and throws if the marker can be neither found nor
        // created.
        check(marker.isFile || marker.createNewFile())
    }

    private fun DavEvent.row(root: String, uploaded: Boolean) = DavEventEntity(
        target, id, kind, key, path(root),
        bytes(), uploaded,
    )

    private companion object {
        const val DEVICE_FILE = "dav-device-id-v1"
        // Lives in the companion, so initialization is serialized across every DavEngine instance.
        val identityMutex = Mutex()
    }
}
