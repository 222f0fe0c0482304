package com.zentano.shuhe.sync

import androidx.room.withTransaction
import com.zentano.shuhe.data.db.DavSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.sync.Mutex

/**
 * Works on caller-supplied collections: fetchSegments adds to remotePaths, parsed and parsedBytes
 * and removes tombstoned paths from remotePaths, so the caller sees every path and event gathered
 * during the pull.
 */
internal class DavEngine(
    private val db: ShuheDatabase,
    private val dao: DavSyncDao,
    private var target: String,
    private val configuration: String,
    private val remotePaths: MutableSet<String>,
    private val parsed: MutableMap<String, DavEvent>,
    private val parsedBytes: MutableMap<String, ByteArray>,
) {
    /**
     * Running totals across calls. received counts listing bytes plus downloaded bodies, and
     * listingBytes counts listing bytes alone.
     */
    private var received = 0L
    private var parsedEventCount = 0
    private var listedEntryCount = 0L
    private var fetchedRecordCount = 0L
    private var cacheHitCount = 0L
    private var listingBytes = 0L
    private var requests = 0

    /**
     * Lists the cloud shards, reads event records that are not indexed yet and stores them
     * in the local database.
     */
    private suspend fun fetchSegments(
        client: WebDavClient,
        root: String,
        shards: List<String>,
        onStage: (SyncStage) -> Unit = {},
    ) {
        // When the directory index returns a snapshot, each shard listing is cut from it instead
        // of being requested from the server.
        val pullScope = ResumePullScope.index(configuration, target, shards)
        val snapshotEntries = DavDirectoryIndex.listing(
            db,
            client,
            root,
            shards,
            pullScope,
            { listedEntryCount += it },
            ::ensureCurrent,
        )
        // The index is read once. knownPaths and pathsByEventId are then updated in memory as
        // records arrive, so a path seen again in a later shard counts as a cache hit.
        val indexedEvents = dao.eventIndex(target)
        val knownPaths = indexedEvents.mapTo(mutableSetOf()) { it.path }
        val pathsByEventId = indexedEvents.associate { it.eventId to it.path }.toMutableMap()
        shards.forEachIndexed { shardIndex, shard ->
            onStage(SyncStage(SyncStage.Phase.READING_CLOUD_LIST, shardIndex, shards.size))
            val shardPath = "$root/$shard"
            ensureCurrent()
            // A 404 means the shard does not exist yet. It is skipped after reporting 0 of 0
            // records. Any other status aborts the whole fetch.
            val listing = try {
                requests++
                (snapshotEntries?.filter { it.path.startsWith("$shardPath/") }?.let { DavListing(it) } ?: client.list(shardPath)).also { ensureCurrent() }
            } catch (error: WebDavException) { if (error.status == 404) { onStage(SyncStage(SyncStage.Phase.READING_RECORDS, 0, 0)); return@forEachIndexed }; throw error }
            received += listing.responseBytes
            listingBytes += listing.responseBytes
            // Snapshot entries were already counted by the listing callback, so adding them here
            // would count them twice.
            if (snapshotEntries == null) {
                listedEntryCount += listing.entries.size
            }
            val entries = listing.entries.filter { !it.isDirectory && it.path.endsWith(".json") }
            // Counts only the downloads still needed. For example, 5 JSON entries with 2 already
            // indexed gives a total of 3.
            val total = entries.map { it.path }.filterNot(knownPaths::contains).distinct().size
            onStage(SyncStage(SyncStage.Phase.READING_RECORDS, 0, total))
            var completed = 0
            entries.forEach { entry ->
                remotePaths += entry.path
                if (entry.path in knownPaths) {
                    // With a snapshot, an already-indexed file must still carry the digest written
                    // in its name, which is the text after the last '-' and before ".json". In
                    // ".../x-abc.json" that is "abc".
                    if (snapshotEntries != null &&
                        entry.contentSha256 != entry.path.substringAfterLast('-').removeSuffix(".json")
                    ) {
                        throw IllegalArgumentException("已验证事件的索引摘要已变化")
                    }
                    cacheHitCount++
                    return@forEach
                }
                ensureCurrent()
                requests++
                val body = client.open(entry.path).use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        // Checked before writing, so a body of exactly 524288 bytes (512 KiB)
                        // passes and one more byte throws.
                        if (output.size() + count > 512 * 1024) {
                            throw IllegalArgumentException("同步数据块过大：${entry.path}")
                        }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                // Checked again after the download so a stale run never writes to the database.
                ensureCurrent()
                received += body.size
                // A snapshot entry promises a size and digest. The downloaded body must match both
                // before it is parsed.
                if (snapshotEntries != null &&
                    (body.size.toLong() != entry.size || DavEvent.sha256(body) != entry.contentSha256)
                ) {
                    throw IllegalArgumentException("目录索引摘要或大小与事件不符")
                }
                val event = DavEvent.parse(body, entry.path)
                // Session events live under "logs". Any kind not listed here is expected under
                // "metadata".
                val expectedScope = when (event.kind) {
                    "progress" -> "progress"
                    "progress2" -> "progress2"
                    "session" -> "logs"
                    else -> "metadata"
                }
                // Only the deepest parent is compared, so a file in a nested subdirectory fails
                // this check.
                val actualDirectory = entry.path.substringBeforeLast('/')
                val expectedDirectory = "$root/$expectedScope"
                if (actualDirectory != expectedDirectory) {
                    throw IllegalArgumentException("同步数据目录与类型不符：${entry.path}（类型：${event.kind}；期望目录：$expectedDirectory；实际目录：$actualDirectory）")
                }
                // Pruning, tombstones and the upsert for one event commit together. Any throw in
                // this block, such as a tombstone conflict, rolls all of them back.
                db.withTransaction {
                    DavRemoteCache.prune(
                        dao,
                        target,
                        ServerEventKind.fromWire(event.kind),
                        event.id,
                        event.tombstones,
                        pathsByEventId,
                        remotePaths,
                    )
                    // Event ids have the form "kind:id" and are split at the first ':'.
                    pathsByEventId.filterValues { it in remotePaths }.forEach { (id, path) ->
                        dao.recordEventTombstones(
                            target,
                            ServerEventKind.fromWire(id.substringBefore(':')),
                            id.substringAfter(':'),
                            listOf(path),
                        )
                    }
                    event.tombstones.forEach {
                        if (!dao.recordEventTombstone(
                            target,
                            ServerEventKind.fromWire(it.kind),
                            it.id,
                            it.path,
                        )
                        ) {
                            throw IllegalArgumentException("墓碑证据冲突：${it.path}")
                        }
                        // The tombstone does not say which table holds the path, so all three are
                        // cleared. Dropping the path from remotePaths keeps the store below from
                        // counting it.
                        dao.deleteProgressEvent(target, it.path)
                        dao.deleteSessionEvent(target, it.path)
                        dao.deleteDefinitionEvent(target, it.path)
                        remotePaths -= it.path
                    }
                    // Runs after the tombstone loop so it sees remotePaths without the tombstoned
                    // paths.
                    DavRemoteCache.store(dao, target, event.id, remotePaths)
                    when (event.kind) {
                        DavEvent.SESSION -> dao.upsertSessionEvent(
                            DavSessionEvent(
                                target,
                                event.path,
                                event.id,
                                ServerSession(
                                    event.sessionDeleted,
                                    event.bookHash,
                                    ServerBookStatus(
                                        event.bookHash,
                                        event.bookTitle,
                                        event.bookAuthor,
                                        event.bookFilename,
                                        event.bookFileSize,
                                        event.bookFileMtime,
                                        event.bookProgressState,
                                        event.bookProgressReference,
                                        event.bookPercentage,
                                        event.bookProgress,
                                        event.bookDeviceName,
                                        event.bookDeviceId,
                                        event.bookStatusTimestamp,
                                        event.bookUpdatedAt,
                                    ),
                                    event.sessionId,
                                    event.startTime,
                                    event.startPercentage,
                                    event.startVolume,
                                    event.startChapter,
                                    event.startChapterProgress,
                                    event.startProgress,
                                    event.endTime,
                                    event.endPercentage,
                                    event.endProgress,
                                    event.endVolume,
                                    event.endChapter,
                                    event.endChapterProgress,
                                    event.duration,
                                    event.pagesTurned,
                                    event.deviceName,
                                    event.deviceId,
                                ),
                            ),
                        )
                        DavEvent.PROGRESS -> {
                            DavRemoteCache.retainProgressBook(dao, target, event)
                            // Deletes books named by the event's tombstones before the upsert, so
                            // a tombstone for this event's own book hash cannot remove the row
                            // written next.
                            event.tombstones.forEach {
                                dao.deleteProgressBook(target, it.bookHash)
                            }
                            dao.upsertProgressBook(
                                DavProgressBook(
                                    target,
                                    event.path,
                                    event.id,
                                    event.bookHash,
                                    event.bookDeleted,
                                    ServerBookStatus(
                                        event.bookHash,
                                        event.bookTitle,
                                        event.bookAuthor,
                                        event.bookFilename,
                                        event.bookFileSize,
                                        event.bookFileMtime,
                                        event.bookProgressState,
                                        event.bookProgressReference,
                                        event.bookPercentage,
                                        event.bookProgress,
                                        event.bookDeviceName,
                                        event.bookDeviceId,
                                        event.bookStatusTimestamp,
                                        event.bookUpdatedAt,
                                    ),
                                ),
                            )
                        }
                        DavEvent.PROGRESS2 -> {
                            DavRemoteCache.retainProgressBook(dao, target, event)
                            event.tombstones.forEach {
                                dao.deleteProgressBook(target, it.bookHash)
                            }
                            // Only progress2 keeps the raw body as a timeline event alongside the
                            // progress row.
                            dao.storeTimelineEvent(target, event.path, event.id, body)
                            dao.upsertProgressBook(
                                DavProgressBook(
                                    target,
                                    event.path,
                                    event.id,
                                    event.bookHash,
                                    event.bookDeleted,
                                    ServerBookStatus(
                                        event.bookHash,
                                        event.bookTitle,
                                        event.bookAuthor,
                                        event.bookFilename,
                                        event.bookFileSize,
                                        event.bookFileMtime,
                                        event.bookProgressState,
                                        event.bookProgressReference,
                                        event.bookPercentage,
                                        event.bookProgress,
                                        event.bookDeviceName,
                                        event.bookDeviceId,
                                        event.bookStatusTimestamp,
                                        event.bookUpdatedAt,
                                    ),
                                ),
                            )
                        }
                        DavEvent.SETTINGS -> dao.upsertSettingsEvent(
                            target,
                            event.path,
                            field(event, SettingsUpdateCodec.settingsType),
                            event.id,
                        )
                        DavEvent.CATEGORY -> dao.upsertCategoriesEvent(
                            target,
                            event.path,
                            field(event, SettingsUpdateCodec.categoriesType),
                            event.id,
                        )
                        DavEvent.BOOK_META -> dao.upsertBookMetadataEvent(
                            target,
                            event.path,
                            field(event, SettingsUpdateCodec.bookMetadataType),
                            event.id,
                        )
                    }
                }
                // The parsed count rises only for ids not seen before in this run.
                if (parsed.putIfAbsent(event.id, event) == null) {
                    parsedEventCount++
                }
                parsedBytes[event.id] = body
                // Marks the path as known so a repeat listing of it is treated as a cache hit, not
                // a second download.
                pathsByEventId[event.id] = entry.path
                knownPaths += entry.path
                // Progress is reported every 20 records and once at the end, so the last report
                // always equals total.
                completed++
                fetchedRecordCount++
                if (completed % 20 == 0 || completed == total) {
                    onStage(SyncStage(SyncStage.Phase.READING_RECORDS, completed, total))
                }
            }
        }
    }

    private companion object {
        val identityMutex = Mutex()
    }
}
