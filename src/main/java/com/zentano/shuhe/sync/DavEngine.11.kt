package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.DavSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import java.io.File
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.coroutineContext

internal class DavEngine(
    private val context: Context,
    private val db: ShuheDatabase,
    private val store: SyncStore,
    private val dao: DavSyncDao
) {
    private companion object {
        val identityMutex = Mutex()
    }

    private var target: String = ""
    private var sent = 0L
    private var received = 0L
    private var requests = 0
    private var listingBytes = 0L
    private var uploadedRecordCount = 0L

    // Uploads the pending events of the given kinds, together with the book files they need.
    // Returns the ids of events held back because their book file is not on the server.
    private suspend fun uploadPending(
        client: WebDavClient,
        root: String,
        kinds: Set<String>,
        onProgress: (SyncStage) -> Unit
    ): Set<String> {
        val pending = dao.pending(target).filter { it.kind in kinds }
        val total = pending.size
        if (pending.isEmpty()) return emptySet()
        onProgress(SyncStage(SyncStage.Phase.UPLOADING, 0, total))
        val byId = pending.associate { it.eventId to event(it) }
        val history = historyRows()
        val bookTargets = pending.filter {
            val event = byId.getValue(it.eventId)
            event.kind == "book" && event.value.isNull("deletedAt") &&
                !event.value.optBoolean("rejected") && !event.value.optBoolean("metadataOnly")
        }
        val knownBooks =
            if (bookTargets.isEmpty()) {
                mutableSetOf<String>()
            } else {
                if (store.options.books) client.ensureDir("$root/books")
                try {
                    requests++
                    val list = client.list("$root/books")
                    received += list.responseBytes
                    listingBytes += list.responseBytes
                    list.entries.map { it.path }.toMutableSet()
                } catch (error: WebDavException) {
                    // A missing books folder is tolerated only when this target does not store
                    // book files; every book event is then treated as missing its file.
                    if (error.status != 404 || store.options.books) {
                        throw error
                    }
                    mutableSetOf<String>()
                }
            }

        // When book files are stored, no event is held back, because the loop below uploads any
        // file that is not yet listed.
        val missingBooks = if (store.options.books) {
            mutableSetOf<String>()
        } else {
            bookTargets.filter {
                val book = byId.getValue(it.eventId).value
                "$root/books/${book.getString("hash")}.${book.getString("format")}" !in knownBooks
            }.map { it.eventId }.toMutableSet()
        }
        // Events that depend on a held-back event are held back as well.
        do {
            val before = missingBooks.size
            for (row in pending) {
                if (byId.getValue(row.eventId).parents.any { it in missingBooks }) {
                    missingBooks += row.eventId
                }
            }
        } while (missingBooks.size != before)
        val rows = pending.filter { it.eventId !in missingBooks }
        if (rows.isEmpty()) return missingBooks

        rows.map { it.path.substringBeforeLast('/') }.toSet().forEach { client.ensureDir(it) }
        val uploaded = history.filter { it.uploaded }.map { it.eventId }.toMutableSet()
        val remaining = rows.toMutableList()
        var done = 0
        while (remaining.isNotEmpty()) {
            // The first row whose parents are all uploaded is taken, so parents go up before
            // children. If no row qualifies, the loop stops and the rest stay pending.
            val row = remaining.firstOrNull { queued ->
                byId.getValue(queued.eventId).parents.all { it in uploaded }
            } ?: break
            remaining.remove(row)
            coroutineContext.ensureActive()
            ensureCurrent()
            val event = byId.getValue(row.eventId)
            if (event.kind == "book" && event.value.isNull("deletedAt") &&
                !event.value.optBoolean("rejected") && !event.value.optBoolean("metadataOnly")
            ) {
                val book = SyncBook.from(event.value)
                val remotePath = "$root/books/${book.hash}.${book.format}"
                if (remotePath !in knownBooks) {
                    val local = db.bookDao().findByHash(book.hash)?.filePath?.let(::File)
                    // Without a local copy, the file is fetched from the old sync layout into a
                    // temp file, and its hash is checked before anything is uploaded.
                    val temp = if (local?.isFile == true) null else
                        File.createTempFile("dav-migrate-", ".book", context.cacheDir)
                    val file = temp ?: local!!
                    try {
                        if (temp != null) {
                            val actual = openBook(client, root, book).use { input ->
                                temp.outputStream().use { output ->
                                    ContentHash.copyAndHash(input, output)
                                }
                            }
                            require(actual == book.hash) { "旧同步书籍内容校验失败" }
                        }
                        ensureCurrent()
                        requests++
                        try {
                            client.putFile(remotePath, file, book.hash, "*")
                        } catch (error: WebDavException) {
                            // A 412 means the file already exists, which is accepted only if its
                            // content hashes to the same value. The downloaded bytes are hashed
                            // and then discarded.
                            if (error.status != 412) throw error
                            val digest = client.open(remotePath).use { remote ->
                                ContentHash.copyAndHash(remote, object : java.io.OutputStream() {
                                    override fun write(value: Int) = Unit
                                    override fun write(value: ByteArray, offset: Int, length: Int) = Unit
                                })
                            }
                            require(digest == book.hash) { "远端已有书籍内容校验失败" }
                        }
                        sent += file.length()
                    } finally {
                        // The temp file is deleted even when the download, check or upload fails.
                        temp?.delete()
                    }
                    knownBooks.add(remotePath)
                }
            }
            ensureCurrent()
            try {
                requests++
                client.putBytes(row.path, row.bytes, ifNoneMatch = "*")
                sent += row.bytes.size
            } catch (error: WebDavException) {
                // A 412 here means the path is already taken. It counts as success only when the
                // stored bytes are identical, so an upload can be retried after an interruption.
                if (error.status != 412) throw error
                ensureCurrent()
                requests++
                val remote = client.getBytes(row.path)
                if (remote == null || !remote.contentEquals(row.bytes)) {
                    throw WebDavException(412, "同步路径已有不同内容：${row.path}")
                }
                received += remote.size
            }
            ensureCurrent()
            // The row is read back and compared, and it is marked uploaded only if this check
            // passes.
            requests++
            val remote = client.getBytes(row.path)
            require(remote != null && remote.contentEquals(row.bytes)) { "同步上传后校验失败：${row.path}" }
            received += remote.size
            db.withTransaction {
                dao.markUploaded(row.eventId, row.pathHash)
            }
            uploaded += row.eventId
            uploadedRecordCount++
            done++
            if (done % 20 == 0 || done == total) onProgress(SyncStage(SyncStage.Phase.UPLOADING, done, total))
        }
        // This final report covers the case where the loop stopped early with rows left.
        if (done != total) onProgress(SyncStage(SyncStage.Phase.UPLOADING, done, total))
        return missingBooks
    }
}
