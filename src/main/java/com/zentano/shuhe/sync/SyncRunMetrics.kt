/*
 * Collects per-phase durations and named counts for one sync run and turns them into a JSON record
 * kept in the database. Callers report progress through stage, set counts through counter or wire,
 * and end with finish or save. Phases are appended to a JSON array in the order they close, and
 * counters keep only the last value set for each name. save calls finish, then stores the record
 * and trims older records for the same channel and scope in one transaction.
 */
package com.zentano.shuhe.sync

import android.os.SystemClock
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncRecordEntity
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Metadata-only timing and count collector. */
class SyncRunMetrics(
    val channel: String,
    val mode: String,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    internal val runID = UUID.randomUUID().toString()
    private val started = clock()
    private var phase: SyncStage? = null
    // The first phase's timing starts at construction, not at the first stage call.
    private var phaseStarted = started
    private val phases = JSONArray()
    private val counters = linkedMapOf<String, Long>()

    init {
        require(channel in setOf("reader", "dav"))
        require(mode in setOf("full", "pullProgress", "pushProgress", "manual", "automatic", "continuation"))
    }

    fun stage(value: SyncStage) {
        // A new entry opens only when the phase kind changes; stage(download 1/5) then
        // stage(download 3/5) gives one entry with completed 3.
        if (phase?.phase != value.phase) {
            closePhase()
            phaseStarted = clock()
        }
        phase = value
    }

    private fun closePhase() {
        phase?.let { value ->
            val item = JSONObject().put("phase", value.phase.name.lowercase())
                .put("elapsedMs", (clock() - phaseStarted).coerceAtLeast(0))
            value.completed?.let { item.put("completed", it) }
            value.total?.let { item.put("total", it) }
            phases.put(item)
        }
        // Clearing this makes a second finish add no duplicate phase entry.
        phase = null
    }

    fun counter(name: String, value: Long) {
        require(name in setOf("requests", "bytesSent", "bytesReceived", "listedEntries", "fetchedRecords",
            "appliedRecords", "uploadedRecords", "downloadedBooks", "cacheHits", "dbTransactions") && value >= 0)
        // Overwrites rather than adds, so callers pass running totals.
        counters[name] = value
    }

    fun wire(value: HttpTransport.Metrics?) {
        if (value == null) return
        counter("requests", value.requests)
        counter("bytesSent", value.sentBytes)
        counter("bytesReceived", value.receivedBytes)
    }

    fun finish(outcome: String): JSONObject {
        require(outcome in setOf("complete", "partial", "failed", "cancelled"))
        closePhase()
        val root = JSONObject()
            .put("schemaVersion", 1)
            .put("runID", runID)
            .put("channel", channel)
            .put("mode", mode)
            .put("outcome", outcome)
            .put("elapsedMs", (clock() - started).coerceAtLeast(0))
            .put("phases", phases)
        listOf("requests", "bytesSent", "bytesReceived", "listedEntries", "fetchedRecords", "appliedRecords",
            "uploadedRecords", "downloadedBooks", "cacheHits", "dbTransactions").forEach { root.put(it, JSONObject.NULL) }
        counters.forEach { root.put(it.key, it.value) }
        return root
    }

    suspend fun save(db: ShuheDatabase, scope: String, outcome: String) {
        val safe = finish(outcome).toString()
        db.withTransaction {
            val dao = db.syncPullReceiptDao()
            // The key starts with the save time, so records() lists the runs oldest first.
            dao.putRecord(SyncRecordEntity("metrics-$channel", scope, "%013d-%s".format(System.currentTimeMillis(), runID), safe))
            // Runs in the same transaction as the insert, so adding and trimming commit together.
            dao.trimRecords("metrics-$channel", scope)
        }
    }
}
