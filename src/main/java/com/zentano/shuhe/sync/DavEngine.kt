package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.DavEventEntity
import com.zentano.shuhe.data.db.DavSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.sync.Mutex

internal class DavEngine(
    private val context: Context,
    private val db: ShuheDatabase,
    private val store: SyncStore,
    private val local: SyncEngine,
) {
    private val dao = db.davSyncDao()
    private var target = store.targetKey()
    private val configuration = store.fullFingerprint()
    private var history: MutableMap<String, DavEventEntity>? = null
    private val kinds = listOf("book", "highlight", "progress", "progress2", "session", "typography")
    private val remotePaths = mutableSetOf<String>()
    private val warnings = mutableListOf<String>()
    private val parsed = mutableMapOf<String, DavEvent>()
    private val parsedBytes = mutableMapOf<String, ByteArray>()
    private val validated = mutableMapOf<Set<String>, Map<Pair<String, String>, List<DavEvent>>>()
    private var requests = 0
    private var sent = 0L
    private var received = 0L
    private var listingBytes = 0L
    internal var listedEntryCount = 0L
        private set
    internal var historyReadCount = 0
        private set
    internal var parsedEventCount = 0
        private set
    internal var fetchedRecordCount = 0L
        private set
    internal var uploadedRecordCount = 0L
        private set
    internal var appliedRecordCount = 0L
        private set
    internal var downloadedBookCount = 0L
        private set
    internal var cacheHitCount = 0L
        private set

    private fun ensureCurrent() {
        // The fingerprint is captured at construction, so any configuration change during this run
        // aborts it.
        require(configuration == store.fullFingerprint()) { "同步配置已变化，请重试" }
    }

    private suspend fun historyRows(): List<DavEventEntity> {
        history?.let { return it.values.toList() }
        historyReadCount += 1
        // LinkedHashMap keeps the DAO's row order; if two rows share an eventId, the later one
        // wins.
        val value = dao.events(target).associateByTo(LinkedHashMap()) { it.eventId }
        history = value
        return value.values.toList()
    }

    // Parsed events are cached by id; a cached event whose stored bytes changed is rejected.
    private fun event(row: DavEventEntity): DavEvent {
        parsed[row.eventId]?.let { event ->
            val bytes = parsedBytes[row.eventId]
            require(bytes != null && bytes.contentEquals(row.bytes)) { "同步事件不可变字节已变化" }
            return event
        }
        parsedEventCount += 1
        val event = DavEvent.parse(row.bytes, row.path)
        parsed[row.eventId] = event
        parsedBytes[row.eventId] = row.bytes
        return event
    }

    private suspend fun insertEvent(value: DavEventEntity) {
        dao.insertEvent(value)
        // Any new event can change a validation result, so every cached validation is dropped
        // rather than only the affected key.
        validated.clear()
        // When history has not been loaded yet, nothing is cached here; the next historyRows call
        // reads the inserted row from the DAO.
        history?.put(value.eventId, value)
    }

    private companion object {
        const val DEVICE_ID_MARKER = "dav-device-id-v1"
        val identityMutex = Mutex()
    }
}
