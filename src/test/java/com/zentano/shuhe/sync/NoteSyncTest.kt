package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Two devices (two app databases) sync through the stand-in notes server in stubs/guangyu. */
@RunWith(RobolectricTestRunner::class)
class NoteSyncTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val hash = "ab".repeat(32)
    private lateinit var server: Process
    private var port = 0
    private val devices = mutableMapOf<String, Pair<ShuheDatabase, MutableMap<String, Map<String, *>>>>()
    private var current: String? = null

    private fun startServer(vararg args: String) {
        var dir = File(System.getProperty("user.dir")!!).absoluteFile
        while (!File(dir, "stubs/guangyu/server.py").isFile) dir = dir.parentFile
        server = ProcessBuilder(listOf("python3", File(dir, "stubs/guangyu/server.py").path, "--port", "0", "--token", "token-1") + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        port = server.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim().toInt()
    }

    @Before
    fun setUp() {
        ReaderSyncScheduler.requestOverride = { _, _ -> }
    }

    @After
    fun tearDown() {
        ReaderSyncScheduler.requestOverride = null
        if (::server.isInitialized) server.destroy()
    }

    /** Switches the app to another device: its own database and its own sync preferences. */
    private fun device(name: String, token: String = "token-1"): ShuheDatabase {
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

    private fun book(db: ShuheDatabase): BookEntity = runBlocking {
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

    private fun addHighlight(db: ShuheDatabase, text: String): HighlightEntity = runBlocking {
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

    private fun editNote(db: ShuheDatabase, highlight: HighlightEntity, note: String) = runBlocking {
        HighlightUndo.change(app, db, highlight.id) {
            db.highlightDao().updateNote(highlight.id, note, System.currentTimeMillis())
            highlight.id
        }
    }

    private fun drain(): String = runBlocking { ReaderSyncEngine.drain(app, manual = true, force = true) }

    private fun blocked() = runBlocking { ReaderSyncEngine.blockedForCurrent(app) }

    private fun post(path: String, body: JSONObject) {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun highlightMadeOnOneDeviceAppearsOnTheOther() {
        startServer()
        val a = device("a")
        addHighlight(a, "风起于青萍之末")
        drain()
        val b = device("b")
        book(b)
        drain()
        val pulled = runBlocking { b.highlightDao().allIncludingDeleted() }
        assertEquals(listOf("风起于青萍之末"), pulled.map { it.text })
        assertTrue(blocked().isEmpty())
    }

    @Test
    fun positionPushedByOneDeviceIsOfferedByTheOther() {
        startServer()
        val a = device("a")
        val bookA = book(a)
        runBlocking {
            // As ReaderViewModel.saveProgress writes a local move and queues it.
            val target = ReaderTargets.configured(app)!!
            a.withTransaction {
                val key = ReaderTargets.partition(a, target).first
                val position = ProgressEntity(bookA.id, 2, 120, 0.6f, System.currentTimeMillis(), 1, "local:$key:${target.deviceUid}")
                a.progressDao().upsert(position)
                ReaderProgressSync.enqueue(app, a, bookA, position, 600_000, target)
            }
        }
        drain()
        val b = device("b")
        val bookB = book(b)
        drain()
        val offered = runBlocking { readerResumeCandidates(app, hash, bookB.id, null) }
        assertEquals(listOf(2 to 120), offered.map { it.spine to it.offset })
    }

    @Test
    fun metadataConflictIsResolvedFromTheNoteTab() {
        startServer()
        val a = device("a")
        book(a)
        drain()
        val b = device("b")
        book(b)
        drain()
        fun retitle(db: ShuheDatabase, title: String) = runBlocking {
            val before = book(db)
            db.withTransaction {
                db.bookDao().updateInfo(before.id, title, before.author, null, null, null, null, null, System.currentTimeMillis())
                ReaderSyncQueue(app).enqueueBookMetadataInTransaction(
                    ReaderTargets.current(app)!!, before, db.bookDao().findById(before.id)!!, System.currentTimeMillis(),
                )
            }
        }
        device("a")
        retitle(a, "青萍之末")
        drain()
        device("b")
        retitle(b, "风起青萍")
        drain()
        val item = blocked().single()
        assertTrue(item.isBookMetadata && item.isConflict)
        assertTrue(runBlocking { ReaderSyncEngine.resolveMetadataConflict(app, item.id, true, item.revision, item.metadataEtag) })
        assertEquals("青萍之末", runBlocking { b.bookDao().findById(book(b).id)!!.title })
        assertTrue(blocked().isEmpty())
    }

    @Test
    fun highlightConflictIsResolvedByAdoptingTheCloud() {
        startServer()
        val a = device("a")
        val highlight = addHighlight(a, "风起于青萍之末")
        drain()
        val b = device("b")
        book(b)
        drain()
        device("a")
        editNote(a, highlight, "甲的批注")
        drain()
        device("b")
        val local = runBlocking { b.highlightDao().allIncludingDeleted().single() }
        editNote(b, local, "乙的批注")
        drain()
        val item = blocked().single()
        assertTrue(item.isConflict && !item.isBookMetadata)
        assertTrue(runBlocking { ReaderSyncEngine.adoptCloud(app, item.id, item.revision, item.serverVersion) })
        assertEquals("甲的批注", runBlocking { b.highlightDao().findIncludingDeleted(local.id)!!.note })
        assertTrue(blocked().isEmpty())
    }

    @Test
    fun feedbackAppearsOnAHighlight() {
        startServer()
        val a = device("a")
        val highlight = addHighlight(a, "风起于青萍之末")
        drain()
        val uid = ReaderWire.toUuid(highlight.uid)
        post(
            "/stand-in/feedback",
            JSONObject().put("token", "token-1").put("highlight_uid", uid).put("favorite", true)
                .put("lights", JSONArray().put(JSONObject().put("type", 1).put("text", "好句"))),
        )
        drain()
        val feedback = runBlocking { ReaderFeedbackSync.find(app, uid) }
        assertNotNull(feedback)
        assertTrue(feedback!!.favorite)
        assertEquals(1, feedback.insightCount)
        assertTrue(feedback.lightsJson.contains("好句"))
    }

    @Test
    fun rejectedTokenBlocksTheIdentityUntilTheUserActs() {
        startServer()
        val a = device("a", token = "wrong")
        book(a)
        assertEquals("光语密钥无效或已过期", drain())
        assertEquals("光语密钥无效或已过期", runBlocking { ReaderSyncEngine.identityIssue(app) })
        assertEquals(1, runBlocking { a.readerSyncDao().unbound(ReaderTargets.current(app)!!.endpoint, ReaderTargets.current(app)!!.fingerprint) }.size)
    }

    @Test
    fun tooManyRequestsWaitsForRetryAfter() {
        startServer("--rate-limit", "1", "--rate-window", "120")
        val a = device("a")
        book(a)
        val before = System.currentTimeMillis()
        assertEquals("光语请求过多，稍后重试", drain())
        val target = ReaderTargets.current(app)!!
        val attempt = runBlocking { a.readerSyncDao().identityAttempt(target.endpoint, target.fingerprint) }!!
        assertTrue(attempt.rateLimitedUntil >= before + 100_000)
        // The queued book stays queued, not blocked, and the next drain makes no request.
        assertTrue(blocked().isEmpty())
        assertEquals("光语请求过多，稍后重试", drain())
        assertNull(runBlocking { a.readerSyncDao().identityAttempt(target.endpoint, target.fingerprint) }!!.blockedReason)
    }

    private companion object {
        val PREFS = listOf("note", "reader_feedback_schedule")
    }
}
