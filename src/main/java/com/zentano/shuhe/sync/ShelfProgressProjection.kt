/*
 * Computes a reading fraction between 0 and 1 for every non-deleted book by merging local progress
 * rows with observations imported from a reader account partition and from applied DAV sync rows.
 * `observe` turns Room invalidations and edits to the "note" and "webdav" preference files into a
 * conflated signal and recomputes `snapshot` on each signal. `snapshot` reads everything inside
 * one database transaction and collects candidates through `addObservation`. It picks the newest
 * candidate per book and uses it only when it is newer than the local row. If reader targets or
 * the sync fingerprint change mid-read, it returns local percentages only.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.room.InvalidationTracker
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import org.json.JSONObject

/**
 * Projects shelf reading percentages as book id -> percentage, both as a
 * reactive flow and as a one-shot snapshot.
 */
object ShelfProgressProjection {
    /**
     * `mapLatest` cancels a snapshot still running when a newer signal arrives, so only the latest
     * state is emitted. `distinctUntilChanged` drops maps equal to the previous one, and `flowOn`
     * moves listener registration and database work to IO.
     */
    fun observe(context: Context): Flow<Map<Long, Float>> =
        changes(context)
            .mapLatest { snapshot(context) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.IO)

    /**
     * `conflate` keeps at most one pending signal, so a burst of invalidations collapses into a
     * single recomputation.
     */
    private fun changes(context: Context): Flow<Unit> = callbackFlow {
        val db = ShuheDatabase.get(context)
        val tables = arrayOf(
            "progress", "reader_progress", "reader_identity", "reader_book_owner",
            "reader_ack", "reader_outbox", "dav_applied", "dav_state",
        )
        // Any invalidation of "books" or these tables only signals a change; the set of changed
        // table names is ignored.
        val tracker = object : InvalidationTracker.Observer("books", *tables) {
            override fun onInvalidated(tables: Set<String>) {
                trySend(Unit)
            }
        }
        val prefs = listOf("note", "webdav")
            .map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
        // Every preference change in either file triggers a recompute, whatever its key.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        db.invalidationTracker.addObserver(tracker)
        prefs.forEach { it.registerOnSharedPreferenceChangeListener(listener) }
        // The initial signal makes a new collector receive a snapshot without waiting for a
        // change.
        trySend(Unit)
        // Both registrations are removed when the collector cancels, so the database tracker and
        // the preference files stop referencing this flow.
        awaitClose {
            db.invalidationTracker.removeObserver(tracker)
            prefs.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) }
        }
    }.conflate()

    /**
     * `now` bounds accepted observation timestamps in `addObservation`.
     */
    suspend fun snapshot(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ): Map<Long, Float> {
        val db = ShuheDatabase.get(context)
        // Running all reads in one transaction keeps books, local progress and sync tables
        // consistent with each other.
        return db.withTransaction {
            // Deleted books, those with a non-null `deletedAt`, get no entry in the result.
            val books = db.bookDao().allIncludingDeleted().filter { it.deletedAt == null }
            val localProgress = db.progressDao().all().associateBy { it.bookId }
            // Books without a content hash cannot match imported rows. If two books share a hash,
            // the later one in the list wins.
            val booksByHash = books.filter { it.contentHash != null }.associateBy { it.contentHash!! }
            val observations = mutableListOf<Observation>()
            val readerTarget = ReaderTargets.current(context)
            val readerConfigured = ReaderTargets.configured(context)
            val readerIdentity = readerConfigured?.let {
                db.readerSyncDao().identity(it.endpoint, it.fingerprint)
            }
            // Reader import needs both a current target and a stored identity for the configured
            // endpoint.
            if (readerTarget != null && readerIdentity != null) {
                val accountKey = readerTarget.accountKey(readerIdentity.accountUid)
                val readerDao = db.readerSyncDao()
                val owners = readerDao.statusBookOwners().associateBy { it.fileSha256 }
                val acknowledgements = readerDao.statusAcks(accountKey).associateBy { it.kind to it.entityUid }
                val pending = readerDao.statusRows(accountKey).associateBy { it.kind to it.entityUid }
                readerDao.progressForPartition(accountKey).forEach { reader ->
                    val readerBook = booksByHash[reader.fileSha256] ?: return@forEach
                    val owner = owners[reader.fileSha256]?.partitionKey
                    // When another partition owns the book and the "book" entity is
                    // unacknowledged, the row counts only if local progress still matches this
                    // device's sent snapshot. The pending payload is checked first, then the
                    // acknowledged one. A missing snapshot, a missing local row, a parse failure
                    // or a mismatch skips the row.
                    if (owner != null && owner != accountKey &&
                        acknowledgements["book" to reader.fileSha256] == null
                    ) {
                        val entityUid = "${reader.fileSha256}:${readerTarget.deviceUid}"
                        val snapshotPayload = pending["progress" to entityUid]?.payload
                            ?: acknowledgements["progress" to entityUid]?.localSnapshot
                        val local = localProgress[readerBook.id]
                        if (snapshotPayload == null || local == null ||
                            runCatching {
                                ReaderProgressSync.matchesObservation(
                                    local,
                                    JSONObject(snapshotPayload),
                                    accountKey,
                                    readerTarget.deviceUid,
                                )
                            }.getOrDefault(false).not()
                        ) return@forEach
                    }
                    runCatching {
                        // A malformed payload throws inside `runCatching` and drops only this row.
                        // `progress_ppm` is parts per million, so 250000 becomes 0.25.
                        val payload = JSONObject(reader.payload)
                        if (ReaderProgressWire.validate(
                                payload,
                                reader.fileSha256,
                                reader.deviceUid,
                            )
                        ) {
                            addObservation(booksByHash, now, observations, Observation(
                                reader.fileSha256, payload.getInt("spine"),
                                payload.getInt("offset"),
                                payload.getInt("progress_ppm") / 1_000_000f,
                                reader.observedAtMs, "reader:${reader.deviceUid}",
                            ))
                        }
                    }
                }
            }
            val store = SyncStore(context)
            // This fingerprint is captured before reading the DAV tables so a concurrent change
            // can be detected at the end.
            val legacyFingerprint = store.fullFingerprint()
            // The "note" source needs the reader identity because its partition is keyed by that
            // account uid.
            if (store.enabled && store.isConfigured() && store.options.progress &&
                (store.source != "note" || readerIdentity != null)
            ) {
                val partition = store.targetKey(
                    if (store.source == "note") {
                        readerIdentity?.accountUid
                    } else {
                        null
                    },
                )
                val davDao = db.davSyncDao()
                val davDeviceId = davDao.state(partition)?.deviceId
                val applied = davDao.applied(partition)
                // Hashes collected here make legacy "progress" rows for the same key be ignored
                // below.
                val davV2Hashes = linkedSetOf<String>()
                applied.filter { it.kind == "progress2" }
                    .forEach { row ->
                        runCatching {
                            val canonical = SyncProgress.from(JSONObject(row.valueJson))
                            // A row whose stored key disagrees with the key parsed from its JSON
                            // is ignored.
                            if (row.entityKey == canonical.key) {
                                davV2Hashes += canonical.hash
                                // Both a partition device id and a row device id are required
                                // before the row counts as an observation.
                                if (davDeviceId != null && canonical.deviceId != null) {
                                    addObservation(booksByHash, now, observations, Observation(
                                        canonical.hash, canonical.spine, canonical.offset,
                                        canonical.percent, canonical.updatedAt,
                                        "dav:${canonical.deviceId}",
                                    ))
                                }
                            }
                        }
                    }
                applied.filter {
                    it.kind == "progress" && it.entityKey !in davV2Hashes
                }.forEach { row ->
                    runCatching {
                        val progress = SyncProgress.from(JSONObject(row.valueJson))
                        // A legacy row is used only if its key equals the parsed hash and a device
                        // id is stored for the partition.
                        if (davDeviceId != null && row.entityKey == progress.hash) {
                            addObservation(booksByHash, now, observations, Observation(
                                progress.hash, progress.spine, progress.offset,
                                progress.percent, progress.updatedAt, "dav:legacy",
                            ))
                        }
                    }
                }
            }
            // Targets and the fingerprint are read again so the result can be compared with the
            // state captured before importing.
            val currentReaderTarget = ReaderTargets.current(context)
            val currentReaderConfigured = ReaderTargets.configured(context)
            val currentFingerprint = SyncStore(context).fullFingerprint()
            // Targets changed while reading: fall back to local progress only.
            if (currentReaderTarget != readerTarget ||
                currentReaderConfigured != readerConfigured ||
                currentFingerprint != legacyFingerprint
            ) books.associate {
                // Out-of-range or non-finite local values become 0, as in the normal path.
                it.id to (localProgress[it.id]?.percent
                    ?.takeIf { percent -> percent.isFinite() && percent in 0f..1f } ?: 0f)
            } else {
                // Sorting is newest first, with ties broken by ascending source label. The first
                // `distinctBy` keeps the newest observation per position, then `groupBy` keeps the
                // newest per hash. For example, at equal timestamps "dav:legacy" sorts before
                // "reader:x" and wins.
                val newest = observations
                    .sortedWith(compareByDescending<Observation> { it.at }
                        .thenBy { it.order })
                    .distinctBy { Triple(it.hash, it.spine, it.offset) }
                    .groupBy { it.hash }
                    .mapValues { it.value.first() }
                buildMap {
                    books.forEach { book ->
                        val local = localProgress[book.id]
                        val imported = newest[book.contentHash]
                        // An imported value wins only when it is strictly newer than the local
                        // `updatedAt`; on equal timestamps the local value stays.
                        put(book.id, when {
                            imported != null &&
                                (local == null || imported.at > local.updatedAt) ->
                                imported.percent
                            local != null ->
                                local.percent.takeIf { it.isFinite() && it in 0f..1f } ?: 0f
                            else -> 0f
                        })
                    }
                }
            }
        }
    }

    /**
     * Appends the observation only if its hash belongs to a shelf book, spine and offset are
     * non-negative, the percent is finite and within 0..1, and the timestamp lies in
     * 1..now+86400000. With now=1000, `at`=86401000 passes but 86401001 and 0 do not.
     */
    private fun addObservation(
        books: Map<String, BookEntity>,
        now: Long,
        output: MutableList<Observation>,
        observation: Observation,
    ) {
        // Accept timestamps up to one day ahead of now; reject anything later.
        if (observation.hash in books && observation.spine >= 0 && observation.offset >= 0 &&
            observation.percent.isFinite() && observation.percent in 0f..1f &&
            observation.at in 1..(now + 86_400_000L)
        ) {
            output += observation
        }
    }

    /**
     * `order` holds the source label and only breaks timestamp ties when choosing the newest
     * observation.
     */
    private data class Observation(
        val hash: String, val spine: Int, val offset: Int, val percent: Float,
        val at: Long, val order: String,
    )
}
