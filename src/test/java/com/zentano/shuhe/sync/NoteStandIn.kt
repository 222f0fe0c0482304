package com.zentano.shuhe.sync

import android.content.Context
import android.util.Base64
import androidx.room.Room
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/**
 * The stand-in notes server in stubs/guangyu and the devices that sync through it: each device is an app database
 * and its own sync preferences, swapped in by [device].
 */
class NoteStandIn(private val app: Context, vararg args: String) : Closeable {
    val hash = "ab".repeat(32)
    private val server: Process
    val port: Int
    private val devices = mutableMapOf<String, Pair<ShuheDatabase, MutableMap<String, Map<String, *>>>>()
    private var current: String? = null

    init {
        startStandIn("--token", "token-1", *args).let { (process, port) -> server = process; this.port = port }
    }

    override fun close() = server.destroy()

    /** Switches the app to another device: its own database and its own sync preferences. */
    fun device(name: String, token: String = "token-1"): ShuheDatabase {
        current?.let { old -> devices.getValue(old).second.putAll(PREFS.associateWith { app.getSharedPreferences(it, 0).all.toMap() }) }
        val fresh = name !in devices
        val (db, prefs) = devices.getOrPut(name) {
            Room.inMemoryDatabaseBuilder(app, ShuheDatabase::class.java).allowMainThreadQueries().build() to mutableMapOf()
        }
        for (file in PREFS) {
            val editor = app.getSharedPreferences(file, 0).edit().clear()
            prefs[file]?.forEach { (k, v) ->
                when (v) {
                    is String -> editor.putString(k, v)
                    is Long -> editor.putLong(k, v)
                    is Int -> editor.putInt(k, v)
                    is Boolean -> editor.putBoolean(k, v)
                    is Float -> editor.putFloat(k, v)
                }
            }
            editor.commit()
        }
        ShuheDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, db)
        current = name
        if (fresh) {
            NoteStore(app).apply {
                endpoint = "http://127.0.0.1:$port"
                saveToken(token)
                enabled = true
            }
        }
        return db
    }

    fun book(db: ShuheDatabase): BookEntity = runBlocking {
        db.bookDao().findByHash(hash) ?: run {
            val id = db.bookDao().insert(
                BookEntity(
                    title = "青萍", author = "宋玉", format = "txt", filePath = "/books/qingping.txt", coverPath = null,
                    charCount = 5000, chapterCount = 4, addedAt = 1_700_000_000_000, lastOpenedAt = 0, contentHash = hash,
                ),
            )
            val book = db.bookDao().findById(id)!!
            ReaderSyncQueue(app).bookOpened(book)
            book
        }
    }

    fun addHighlight(db: ShuheDatabase, text: String): HighlightEntity = runBlocking {
        val now = System.currentTimeMillis()
        val bookId = book(db).id
        val change = HighlightUndo.change(app, db) {
            db.highlightDao().insert(
                HighlightEntity(
                    bookId = bookId, spineIndex = 1, startOffset = 10, endOffset = 10 + text.length, color = "yellow",
                    text = text, note = null, chapterTitle = "第一章", createdAt = now, updatedAt = now,
                ),
            )
        }
        db.highlightDao().findIncludingDeleted(change.id)!!
    }

    /** Edits the note of the device's one highlight, as the highlight screens do. */
    fun editNote(db: ShuheDatabase, note: String) = runBlocking {
        val highlight = db.highlightDao().allIncludingDeleted().single()
        HighlightUndo.change(app, db, highlight.id) {
            db.highlightDao().updateNote(highlight.id, note, System.currentTimeMillis())
            highlight.id
        }
    }

    /** Retitles the book (and sets its author) as BookInfoRepository.save does. */
    fun retitle(db: ShuheDatabase, title: String, author: String? = null) = runBlocking {
        val before = book(db)
        db.withTransaction {
            db.bookDao().updateInfo(before.id, title, author ?: before.author, null, null, null, null, null, System.currentTimeMillis())
            ReaderSyncQueue(app).enqueueBookMetadataInTransaction(
                ReaderTargets.current(app)!!, before, db.bookDao().findById(before.id)!!, System.currentTimeMillis(),
            )
        }
    }

    /**
     * Devices "a" and "b" share what [seed] made on "a"; then each makes its own [edit] ("a" first) and syncs, so
     * "b" is left with one blocked conflict, returned with "b" current.
     */
    fun conflict(seed: (ShuheDatabase) -> Unit, edit: (ShuheDatabase, String) -> Unit, first: String, second: String): ReaderSyncEngine.BlockedItem {
        seed(device("a"))
        drain()
        book(device("b"))
        drain()
        edit(device("a"), first)
        drain()
        edit(device("b"), second)
        drain()
        return blocked().single()
    }

    fun drain(): String = runBlocking { ReaderSyncEngine.drain(app, manual = true, force = true) }

    fun blocked() = runBlocking { ReaderSyncEngine.blockedForCurrent(app) }

    fun post(path: String, body: JSONObject) {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    private companion object {
        val PREFS = listOf("note", "reader_feedback_schedule")
    }
}

/** Starts stubs/guangyu/server.py on a free loopback port with [args]; returns the process and the port it printed. */
fun startStandIn(vararg args: String): Pair<Process, Int> {
    var dir = File(System.getProperty("user.dir")!!).absoluteFile
    while (!File(dir, "stubs/guangyu/server.py").isFile) dir = dir.parentFile
    val server = ProcessBuilder(listOf("python3", File(dir, "stubs/guangyu/server.py").path, "--port", "0") + args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    return server to server.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim().toInt()
}

/** Calls the stand-in on [port] as [token] (Token auth, or the /dav book source's Basic auth); its JSON answer, {} when empty. */
fun callStandIn(port: Int, method: String, path: String, token: String, body: ByteArray, basic: Boolean = false): JSONObject {
    val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty(
        "Authorization",
        if (basic) "Basic " + Base64.encodeToString("shuhe:$token".toByteArray(), Base64.NO_WRAP) else "Token $token",
    )
    connection.doOutput = true
    connection.outputStream.use { it.write(body) }
    assertTrue(connection.responseCode in 200..299)
    val text = connection.inputStream.use { String(it.readBytes()) }
    return if (text.isEmpty()) JSONObject() else JSONObject(text)
}
