package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.DavAppliedEntity
import com.zentano.shuhe.data.db.DavConflictEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.format.BookImporter
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream

class DavEngine(
    private val context: Context,
    private val db: ShuheDatabase,
    private val store: SyncStore,
    private val kinds: List<String>,
) {
    private val local = SyncEngine(context, db, store)
    private val dao = db.davSyncDao()
    /**
     * Must be assigned before applyResolved runs, or the first dao call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var target: String
    private var requests = 0
    private var downloadedBookCount = 0L

    private companion object {
        val identityMutex = Mutex()
    }

    private fun openBook(client: WebDavClient, root: String, book: SyncBook): InputStream =
        try {
            client.open("$root/books/${book.hash}.${book.format}")
        } catch (error: WebDavException) {
            if (error.status != 404) throw error
            // Fall back to the v2 layout when the book is not at the top level.
            client.open("$root/v2/books/${book.hash}.${book.format}")
        }

    private suspend fun applyResolved(
        client: WebDavClient,
        root: String,
        selected: Set<String>,
        mayPublish: Boolean,
        localDevice: String,
        onStage: (SyncStage) -> Unit,
    ): Int {
        val graph = validateGraph(selected)
        var applied = 0
        // Nodes run in the order of their kind's position in kinds, then by id. A kind missing
        // from kinds gets index -1 and sorts first.
        val work = graph.entries.sortedWith(
            compareBy({ kinds.indexOf(it.key.first) }, { it.key.second }),
        )
        var done = 0
        onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL, 0, work.size))
        for ((node, nodeEvents) in work) {
            val position = done
            done = position + 1
            // Progress is reported every 20 nodes.
            if (position > 0 && position % 20 == 0) {
                onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL, position, work.size))
            }
            val (kind, id) = node
            if (kind !in selected) continue
            // A null merge means there is nothing to apply for this node.
            val resolved = DavCausality.merge(nodeEvents) ?: continue
            if (resolved is DavMerge.Conflict) {
                if (kind == "progress") {
                    // A progress conflict takes the head with the latest updatedAt, where a
                    // missing field counts as 0. It is never stored as a conflict.
                    resolved.heads.maxByOrNull { it.value.optLong("updatedAt") }?.let {
                        local.applyEntity("progress", it.value, localDevice)
                    }
                    dao.clearConflict(target, kind, id)
                    continue
                }
                // progress2 conflicts are dropped without applying either head.
                if (kind == "progress2") {
                    dao.clearConflict(target, kind, id)
                    continue
                }
                dao.putConflict(
                    DavConflictEntity(
                        target, kind, id,
                        JSONArray(resolved.heads.map { it.id }).toString(),
                    ),
                )
                continue
            }
            resolved as DavMerge.Resolved
            val heads = resolved.heads.sorted()
            if (kind == "progress") {
                // progress writes no applied record, so it is reapplied on every run.
                local.applyEntity("progress", resolved.value, localDevice)
                dao.clearConflict(target, kind, id)
                continue
            }
            if (kind == "progress2") {
                // progress2 skips the already-applied check and counts only when applyEntity
                // reports a change.
                val aggregated = db.withTransaction {
                    ensureCurrent()
                    val changed = local.applyEntity(kind, resolved.value, localDevice)
                    dao.putApplied(
                        DavAppliedEntity(target, kind, id, JSONArray(heads).toString(), resolved.value.toString()),
                    )
                    dao.clearConflict(target, kind, id)
                    changed
                }
                if (aggregated) applied++
                continue
            }
            // Same heads and same semantic value mean this node was already applied, unless the
            // book file below is missing.
            val already = dao.appliedOne(target, kind, id)
            if (already != null &&
                parseHeads(already.headsJson).toSet() == resolved.heads &&
                DavCausality.semantic(kind, JSONObject(already.valueJson)) ==
                DavCausality.semantic(kind, resolved.value)
            ) {
                // An already applied book still needs a matching file on the device.
                val bookMissing = kind == "book" && store.options.books &&
                    resolved.value.isNull("deletedAt") &&
                    !resolved.value.optBoolean("metadataOnly") &&
                    db.bookDao().findByHash(id)?.let { File(it.filePath) }
                        ?.let { it.isFile && ContentHash.of(it) == id } != true
                if (!bookMissing) {
                    dao.clearConflict(target, kind, id)
                    continue
                }
            }
            val current = local.syncSnapshot(kind, localDevice)[id]
            // Leave the node alone when the local copy changed since it was last applied.
            if ((kind != "session" || DavSessionOwnership.canPublish(nodeEvents, false, localDevice)) &&
                already != null && current != null &&
                DavCausality.semantic(
                    kind,
                    local.preservingLocalProjection(kind, current, JSONObject(already.valueJson)),
                ) != DavCausality.semantic(kind, JSONObject(already.valueJson))
            ) continue
            // A rejected value is recorded as applied so it is not retried, but the local data is
            // left alone.
            if (resolved.value.optBoolean("rejected")) {
                dao.putApplied(
                    DavAppliedEntity(target, kind, id, JSONArray(heads).toString(), resolved.value.toString()),
                )
                dao.clearConflict(target, kind, id)
                continue
            }
            if (kind == "book" && resolved.value.isNull("deletedAt")) {
                val book = SyncBook.from(resolved.value)
                val deviceFile = db.bookDao().findByHash(book.hash)?.filePath?.let { File(it) }
                // An empty file, or one whose content hash differs, counts as missing and is
                // downloaded again.
                if (deviceFile == null || !deviceFile.isFile || deviceFile.length() == 0L ||
                    ContentHash.of(deviceFile) != book.hash
                ) {
                    // The whole node is skipped with no applied record, so it is retried on a
                    // later sync.
                    if (resolved.value.optBoolean("metadataOnly") || !store.options.books) continue
                    val format = BookFormat.fromId(book.format)
                    onStage(SyncStage(SyncStage.Phase.DOWNLOADING_BOOK))
                    requests++
                    BookImporter.importStream(
                        context,
                        "${book.title}.${format.id}",
                        format,
                        book.hash,
                        book.addedAt,
                        book.lastOpenedAt,
                        { ensureCurrent() },
                        ::ensureCurrent,
                    ) { openBook(client, root, book) }
                    downloadedBookCount++
                    onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL, position, work.size))
                }
            }
            currentCoroutineContext().ensureActive()
            // This check runs again after a possibly long download, before the transaction opens.
            ensureCurrent()
            // The local change, the applied record and the conflict clear commit together, so none
            // is kept without the others.
            val didApply = db.withTransaction {
                ensureCurrent()
                val changed = local.applyEntity(kind, resolved.value, localDevice)
                dao.putApplied(
                    DavAppliedEntity(target, kind, id, JSONArray(heads).toString(), resolved.value.toString()),
                )
                dao.clearConflict(target, kind, id)
                changed
            }
            if (didApply) {
                applied++
                if (kind == "highlight" && ReaderTargets.configured(context) != null) {
                    ReaderSyncScheduler.request(context)
                }
                // Only a merge of several heads is reserved, and only when publishing is allowed.
                if (mayPublish && heads.size > 1) {
                    reserve(root, kind, id, resolved.value, heads, true)
                }
            }
        }
        onStage(SyncStage(SyncStage.Phase.MERGING_LOCAL, work.size, work.size))
        return applied
    }

}
