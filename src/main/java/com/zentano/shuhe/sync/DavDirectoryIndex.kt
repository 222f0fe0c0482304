/*
 * Pages through a server-side directory index over WebDAV, mirrors its entries into local sync
 * records under the "dav-index" source, and returns them as DavEntry values. Each page is
 * requested with the stored cursor and validated row by row. It is then applied together with its
 * new cursor in one database transaction, so records and cursor move in step. Returns null when
 * the server does not offer the index.
 */
package com.zentano.shuhe.sync

import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncCursorEntity
import com.zentano.shuhe.data.db.SyncRecordEntity
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

internal object DavDirectoryIndex {
    suspend fun listing(
        db: ShuheDatabase,
        client: WebDavClient,
        root: String,
        shards: List<String>,
        scope: String,
        onEntries: (Int) -> Unit = {},
        ensureCurrent: () -> Unit
    ): List<DavEntry>? {
        if (!client.supportsIndex()) return null
        val dao = db.syncPullReceiptDao()
        var rebuilt = false
        // Caps the run at 1,000 pages; at 500 rows each that is up to 500,000 rows before the
        // error at the end.
        repeat(1_000) {
            coroutineContext.ensureActive()
            // Called before each request and again inside every transaction, so a throw from it
            // stops work before the next write commits.
            ensureCurrent()
            val cursor = dao.cursor("dav-index", scope)
            val response = try {
                // Shards are sorted so the same set always yields the same request body.
                client.queryIndex(
                    JSONObject()
                        .put("protocol_version", 1)
                        .put("root", root)
                        .put("shards", JSONArray(shards.sorted()))
                        .put("limit", 500)
                        .put("cursor", cursor?.cursor ?: JSONObject.NULL)
                )
            } catch (e: WebDavException) {
                // 404 or 405 is treated like an unsupported index and yields null.
                if (e.status == 404 || e.status == 405) return null
                // Cursor expired: drop it once and start over from a snapshot.
                if (e.status == 410 && !rebuilt) {
                    db.withTransaction {
                        ensureCurrent()
                        dao.clearCursor("dav-index", scope)
                    }
                    // Only one reset is allowed; a second 410 is rethrown.
                    rebuilt = true
                    return@repeat
                }
                throw e
            }
            val mode = response.getString("mode")
            require(mode in setOf("snapshot", "delta"))
            // With no cursor, a snapshot is required. Once lastSequence has reached through, the
            // snapshot is finished and only deltas may follow. Otherwise the mode must continue
            // unchanged.
            if (cursor == null) require(mode == "snapshot")
            else if (cursor.lastSequence == cursor.through) require(mode == "delta")
            else require(mode == cursor.mode)
            val page = SyncPage.parse(response, cursor, "entries", 500)
            val parsed = buildList {
                for (index in 0 until page.rows.length()) {
                    val row = page.rows.getJSONObject(index)
                    val path = row.getString("path")
                    // Paths must be relative, with no empty, ".", ".." or backslash components and
                    // no control characters. They must sit under a requested shard and end in
                    // ".json".
                    require(!path.startsWith('/'))
                    path.split('/').forEach { component ->
                        require(component.isNotBlank() && component != "." && component != ".." && !component.contains('\\'))
                        require(component.none { it.isISOControl() })
                    }
                    require(shards.any { path.startsWith("$root/$it/") })
                    require(path.endsWith(".json"))
                    require(row.optString("operation") in setOf("upsert", "delete"))
                    if (row.getString("operation") == "upsert") {
                        val size = ReaderWire.integer(row.opt("size"))
                        // Allowed size is 0 to 524,288 bytes.
                        require(size != null && size in 0L..512L * 1024L)
                        require(row.optString("sha256").matches(Regex("[a-f0-9]{64}")))
                    }
                    add(row)
                }
            }
            onEntries(parsed.size)
            db.withTransaction {
                coroutineContext.ensureActive()
                ensureCurrent()
                // Rejects the page if the cursor changed since it was read.
                check(dao.cursor("dav-index", scope) == cursor)
                // A fresh snapshot replaces every earlier record for this scope.
                if (cursor == null) dao.records("dav-index", scope).forEach {
                    dao.deleteRecord(it.source, scope, it.recordKey)
                }
                parsed.forEach { row ->
                    val path = row.getString("path")
                    if (row.getString("operation") == "delete") {
                        dao.deleteRecord("dav-index", scope, path)
                    } else {
                        dao.putRecord(SyncRecordEntity("dav-index", scope, path, row.toString()))
                    }
                }
                dao.putCursor(SyncCursorEntity("dav-index", scope, page.epoch, page.through.toString(), page.last.toString(), page.cursor, mode))
                ensureCurrent()
            }
            // Returns all stored records, not only this run's rows.
            if (!page.more) return dao.records("dav-index", scope).map {
                val payload = JSONObject(it.payload)
                DavEntry(it.recordKey, false, payload.getLong("size"), 0L, payload.getString("sha256"))
            }
        }
        error("目录索引分页过多")
    }
}
