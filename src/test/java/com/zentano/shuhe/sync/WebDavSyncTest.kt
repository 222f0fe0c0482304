/*
 * Syncs two app installs through one local WebDAV server: the test application `a` and the second
 * `Device` `b`, whose code runs inside `b.run { }`. Each test points both SyncStores at the same
 * url, account and root through `configure`. It seeds data on one side with `library`, then
 * alternates `manual` syncs so that what one side pushes the other pulls, and checks the other
 * side's rows. The failure tests put event files straight on the server with WebDavClient and read
 * the SyncReport and the SyncStore flags. The ShuheDatabase and WorkManager singletons carry over
 * between tests, so `@Before` clears them before each test.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.TypographyStore
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ReadingSessionEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.data.model.TypographyPrefs
import com.zentano.shuhe.format.BookImporter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Two installs (the app itself and [Device] "b") syncing through Debian's apache2 mod_dav on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class WebDavSyncTest {
    /**
     * A new server for each test instance; `configure`, `testConnection` and the last assertion of
     * the worker test read its url, user, password and files, and `stop` closes it.
     */
    private val server = ApacheDav()
    /**
     * Install "a" is the test application itself, so code outside `b.run` acts on a's stores and
     * database.
     */
    private val a: Context = RuntimeEnvironment.getApplication()
    private val b = Device(a, "b")

    // Robolectric starts no content providers: WorkManager is set up here as the manifest's InitializationProvider
    // does on a device, after dropping the instance an earlier test left bound to its own application.
    @Before fun startWorkManager() {
        // ShuheDatabase, too, is a process singleton that would carry an earlier test's rows.
        ShuheDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // WorkManager.initialize throws if an instance is still bound, so both static slots are
        // cleared first.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(a, Configuration.Builder().build())
    }

    @After fun stop() = server.close()

    /**
     * `typography` decides whether typography preferences take part in the sync; `password` lets a
     * test store a wrong credential to reach the 401 path.
     */
    private fun configure(context: Context, typography: Boolean = false, password: String = server.password) =
        SyncStore(context).apply {
            source = "custom"; url = server.url; username = server.user; savePassword(password)
            root = "书库 shuhe"; options = SyncOptions(typography = typography); enabled = true
        }

    private fun db(context: Context) = ShuheDatabase.get(context)

    /**
     * Writes a local progress row at character `offset`. The other device later sees it as a
     * remote progress row whose charOffset equals this value.
     */
    private suspend fun read(context: Context, bookId: Long, offset: Int) = db(context).progressDao().put(
        ProgressEntity(bookId, 0, offset, 0.5f, System.currentTimeMillis(), 1, "local:test:${NoteStore(context).deviceUid()}"),
    )

    /** A TXT book with a highlight, a reading position and a reading session. */
    private suspend fun library(context: Context): BookEntity {
        // The text is a chapter heading followed by one sentence repeated 40 times. This gives the
        // book a real file and content hash to upload.
        val id = BookImporter.importStream(context, "两地书.txt", BookFormat.TXT) {
            ("第一章\n\n" + "北平的春天来得很迟。".repeat(40)).byteInputStream()
        }
        // Both devices look the book up by its content hash, so the returned entity is kept for
        // its hash as well as its id.
        val book = db(context).bookDao().findById(id)!!
        val now = System.currentTimeMillis()
        db(context).highlightDao().insert(
            HighlightEntity(bookId = id, spineIndex = 0, startOffset = 2, endOffset = 8, color = "yellow",
                text = "北平的春天", note = "a", chapterTitle = "第一章", createdAt = now, updatedAt = now),
        )
        // Offset 40 is the position that the two-device test expects to find on b after the first
        // pull.
        read(context, id, 40)
        // The session is keyed by book hash and title, not by the local book id, which differs
        // between the installs.
        db(context).readingSessionDao().insert(
            ReadingSessionEntity(bookHash = book.contentHash, bookTitle = book.title, startedAt = now - 60_000,
                endedAt = now, durationMs = 60_000, pagesTurned = 3, chaptersVisited = 1, highlightsAdded = 1,
                startChapter = 0, endChapter = 0, updatedAt = now),
        )
        return book
    }

    /**
     * Fails the test with the report's own message whenever a manual sync does not succeed.
     */
    private fun manual(context: Context) = runBlocking { SyncScheduler.runManual(context) }.also { assertTrue(it.message, it.ok) }

    @Test fun testConnection() = runBlocking {
        val good = SyncScheduler.testConnection(a, WebDavConfig(server.url, server.user, server.password))
        // A good login returns -1 because the server reports no quota, so the size is unknown.
        assertEquals(-1L, good.getOrThrow()) // apache gives no quota: size unknown
        val bad = SyncScheduler.testConnection(a, WebDavConfig(server.url, server.user, "wrong"))
        // A wrong password surfaces as a WebDavException that carries the HTTP status.
        assertEquals(401, (bad.exceptionOrNull() as WebDavException).status)
    }

    @Test fun twoDevicesSyncBooksHighlightsProgressAndSessionsBothWays() {
        configure(a); configure(b)
        val book = runBlocking { library(a) }
        val hash = book.contentHash!!
        // a pushes the book file, the highlight, the progress and the session; b has nothing yet.
        manual(a)
        b.run {
            manual(b)
            val copy = db(b).bookDao().findByHash(hash)!!
            // The pulled file is hashed again, which checks that the bytes arrived whole rather
            // than only the row.
            assertEquals(hash, ContentHash.of(File(copy.filePath)))
            val highlight = db(b).highlightDao().forBook(copy.id).single()
            assertEquals("a", highlight.note)
            // a's position reaches b as remote progress (offset 40), not as b's own reading
            // position.
            assertEquals(40, db(b).remoteProgressDao().forBook(hash).single().charOffset)
            assertEquals(book.title, db(b).readingSessionDao().all().single().bookTitle)
            db(b).highlightDao().updateNote(highlight.id, "b", System.currentTimeMillis())
            read(b, copy.id, 70)
            // b pushes its note edit and its new position of 70, and a's next sync must pick up
            // both.
            manual(b)
        }
        manual(a)
        runBlocking {
            assertEquals("b", db(a).highlightDao().forBook(book.id).single().note)
            assertEquals(70, db(a).remoteProgressDao().forBook(hash).single().charOffset)
        }
    }

    @Test fun positionFromAnotherDeviceBeforeOpening() {
        configure(a); configure(b)
        val book = runBlocking { library(a) }
        manual(a)
        val copy = b.run { manual(b); db(b).bookDao().findByHash(book.contentHash!!)!! }
        // a moves to 90 only after b has already pulled once, so b sees this position only through
        // a fresh progress pull.
        runBlocking { read(a, book.id, 90) }
        manual(a)
        // Opening the book on b pulls progress first and offers a's position.
        val offer = b.run { davResumeCandidates(b, copy.id, copy.contentHash!!, null) }.single()
        assertEquals(90, offer.offset)
        assertEquals(SyncStore(a).deviceName, offer.deviceName)
    }

    @Test fun conflictsAreListedAndResolvedEachWay() {
        configure(a, typography = true); configure(b, typography = true)
        // a saves fontSize 26 before its first push, so the server holds a's typography before b
        // ever syncs.
        val book = runBlocking { library(a).also { TypographyStore(a).save(TypographyPrefs(fontSize = 26)) } }
        manual(a)
        // b's own typography forks from a's on its first sync; b takes a's version.
        b.run {
            manual(b)
            val fork = engine(b).listConflicts().single()
            assertEquals("typography", fork.kind)
            // Picks the candidate that carries a's value (fontSize 26) by looking inside each
            // candidate's JSON.
            val theirs = fork.candidates.first { it.value.optInt("fontSize") == 26 }
            assertTrue(resolve(b, fork, theirs.id))
            // The choice is applied to the local preferences only by the sync that follows the
            // resolve.
            manual(b)
            assertEquals(26, TypographyStore(b).load().fontSize)
            TypographyStore(b).save(TypographyPrefs(fontSize = 30))
            // After the fork is resolved, b's own change to 30 must flow to a as a plain update
            // with no new conflict.
            manual(b)
        }
        manual(a)
        assertEquals(30, TypographyStore(a).load().fontSize)
        // Both edit one highlight's note; b keeps its own.
        val uid = runBlocking { db(a).highlightDao().forBook(book.id).single() }.let { h ->
            runBlocking { db(a).highlightDao().updateNote(h.id, "from a", System.currentTimeMillis()) }
            h.uid
        }
        b.run {
            val h = db(b).highlightDao().findByUid(uid)!!
            db(b).highlightDao().updateNote(h.id, "from b", System.currentTimeMillis())
        }
        // a pushes "from a" first, so b's sync meets a remote edit against its own local edit of
        // the same highlight.
        manual(a)
        b.run {
            manual(b)
            val fork = engine(b).listConflicts().single()
            assertEquals(uid, fork.key)
            // A null choice keeps b's local version; the final assertion on a confirms that "from
            // b" wins everywhere.
            assertTrue(resolve(b, fork, null))
            manual(b)
            assertTrue(engine(b).listConflicts().isEmpty())
        }
        manual(a)
        runBlocking { assertEquals("from b", db(a).highlightDao().findByUid(uid)!!.note) }
    }

    /**
     * The two devices change different fields of one highlight (a clears the note, b changes the
     * colour), so the sync merges them with no conflict.
     */
    @Test fun aNoteClearedOnOneDeviceStaysClearedWhileTheOtherRecolours() {
        configure(a); configure(b)
        val book = runBlocking { library(a) }
        manual(a)
        val uid = runBlocking { db(a).highlightDao().forBook(book.id).single() }.also { h ->
            b.run { manual(b) }
            runBlocking { db(a).highlightDao().updateNote(h.id, null, System.currentTimeMillis()) }
        }.uid
        b.run {
            val h = db(b).highlightDao().findByUid(uid)!!
            db(b).highlightDao().updateColorAndStyle(h.id, "green", "solid", System.currentTimeMillis())
        }
        manual(a)
        b.run {
            manual(b)
            assertTrue(engine(b).listConflicts().isEmpty())
            // Both edits survive on b: a's cleared note and b's green colour.
            assertEquals(null to "green", db(b).highlightDao().findByUid(uid)!!.let { it.note to it.color })
        }
    }

    /**
     * A new DavEngine on each call, built from that context's database and store, so `a` and `b`
     * never share engine state.
     */
    private fun engine(context: Context) = DavEngine(context, db(context), SyncStore(context), SyncEngine(context))

    // As SyncActivity's resolveDav does: resolve against the configured server, then sync.
    private suspend fun resolve(context: Context, item: DavEngine.ReviewItem, chosenId: String?): Boolean {
        val store = SyncStore(context)
        // The resolve needs a client for the configured server and the resolved root, as a real
        // sync would use.
        return engine(context).resolve(WebDavClient(store.resolvedConfig()), store.resolvedRoot, item, chosenId)
    }

    @Test fun uploadMeetingOtherBytesRetriesAndIdenticalBytesPass() {
        configure(a)
        runBlocking { library(a) }
        // A progress pull reserves this device's position event without uploading it.
        runBlocking { SyncEngine(a).sync(SyncMode.PULL_PROGRESS) }
        val row = runBlocking { db(a).davSyncDao().pending(SyncStore(a).targetKey()) }.single()
        val client = WebDavClient(SyncStore(a).resolvedConfig())
        client.ensureDir(row.path.substringBeforeLast('/'))
        // Different bytes placed at the event's own path make the next upload meet a file that
        // does not match.
        client.putBytes(row.path, "{}".toByteArray())
        // Kept so the test can show that the failed upload asked for a new full sync.
        val requested = SyncStore(a).fullRequested
        val failed = runBlocking { SyncScheduler.runManual(a) }
        assertFalse(failed.ok)
        assertTrue(failed.retryable)
        // The failure is retryable and is stored as lastError with a fixed message prefix.
        assertTrue(failed.message, failed.message.startsWith("同步路径已有不同内容"))
        assertEquals(failed.message, SyncStore(a).lastError)
        assertTrue(SyncStore(a).fullRequested > requested)
        // An upload interrupted after the server stored the bytes finds them identical and goes on.
        client.putBytes(row.path, row.bytes)
        manual(a)
    }

    @Test fun unauthorisedSyncStopsAutomaticRetries() {
        configure(a, password = "wrong")
        val report = runBlocking { SyncScheduler.runManual(a) }
        assertFalse(report.ok)
        assertFalse(report.retryable)
        assertEquals(HttpStatus.describe(401), report.message)
        // Unlike the other failures, a 401 blocks automatic full syncs for the current
        // configuration fingerprint.
        assertTrue(SyncStore(a).isFullBlocked(SyncStore(a).fullFingerprint()))
    }

    @Test fun anEventWaitingForItsPredecessorIsRetriedNotBlocked() {
        configure(a)
        // Another device's highlight event reached the server before the event it follows.
        val event = DavEvent("peer-2-" + "2".repeat(32), "peer", 2, "highlight", "h1", listOf("peer-1-" + "1".repeat(32)),
            org.json.JSONObject().put("uid", "h1").put("hash", "ab".repeat(32)))
        // Uses the event's own path under the resolved root, so the sync finds it where it lists
        // events.
        val path = event.path(SyncStore(a).resolvedRoot)
        val client = WebDavClient(SyncStore(a).resolvedConfig())
        client.ensureDir(path.substringBeforeLast('/'))
        client.putBytes(path, event.bytes())
        val report = runBlocking { SyncScheduler.runManual(a) }
        assertFalse(report.ok)
        // A missing predecessor makes the sync fail but stay retryable.
        assertTrue(report.message, report.retryable)
        // The missing predecessor does not block the configuration the way the 401 test does.
        assertFalse(SyncStore(a).isFullBlocked(SyncStore(a).fullFingerprint()))
    }

    @Test fun backgroundFullSyncRunsTheWorker() {
        configure(a)
        val book = runBlocking { library(a) }
        // The device's network is up and validated, as the worker's CONNECTED constraint needs.
        val cm = a.getSystemService(ConnectivityManager::class.java)!!
        // Without INTERNET and VALIDATED on the active network, the worker's CONNECTED constraint
        // would keep it waiting until the deadline.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        SyncScheduler.requestFull(a)
        val work = WorkManager.getInstance(a)
        val deadline = System.currentTimeMillis() + 60_000
        // Polls the unique work by name, idling the main looper each round so WorkManager's
        // main-thread callbacks run; it gives up after 60 s.
        while (work.getWorkInfosForUniqueWork("webdav-full-sync").get().any { !it.state.isFinished }) {
            check(System.currentTimeMillis() < deadline) { "worker did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosForUniqueWork("webdav-full-sync").get().single().state)
        // Equal counters show the worker recorded that it finished the latest full-sync request.
        assertEquals(SyncStore(a).fullRequested, SyncStore(a).fullCompleted)
        // The uploaded book sits under the root, at books/<content hash>.txt.
        assertTrue(server.file("书库 shuhe/books/${book.contentHash}.txt").isFile)
    }
}
