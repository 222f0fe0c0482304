/*
 * Syncs reader data between two simulated devices through a local notes server held by
 * NoteStandIn, which swaps the ShuheDatabase singleton and the sync preferences whenever device()
 * is called. A typical test edits on device "a", drains, switches to "b", drains, and then checks
 * b's database or the blocked list. Each test starts the server itself so it can pass options such
 * as rate limits. setUp turns ReaderSyncScheduler requests into no-ops, so nothing syncs except
 * explicit drain calls, apart from the worker test, which drives WorkManager.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.room.withTransaction
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.TypographyPrefs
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Two devices (two app databases) sync through the stand-in notes server in stubs/guangyu. */
@RunWith(RobolectricTestRunner::class)
class NoteSyncTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Set only by startServer; tearDown checks isInitialized so a test that never started a server
     * does not fail on close.
     */
    private lateinit var net: NoteStandIn

    private fun startServer(vararg args: String) {
        net = NoteStandIn(app, *args)
    }

    @Before
    fun setUp() {
        // The no-op stops queued changes from scheduling background sync, which would race with
        // the explicit drains.
        ReaderSyncScheduler.requestOverride = { _, _ -> }
    }

    @After
    fun tearDown() {
        ReaderSyncScheduler.requestOverride = null
        if (::net.isInitialized) net.close()
    }

    /**
     * Each call saves the previous device's preferences and makes this device current; the
     * returned database is in-memory.
     */
    private fun device(name: String, token: String = "token-1") = net.device(name, token)
    private fun book(db: ShuheDatabase) = net.book(db)
    private fun drain() = net.drain()
    private fun blocked() = net.blocked()

    @Test
    fun highlightMadeOnOneDeviceAppearsOnTheOther() {
        startServer()
        val a = device("a")
        net.addHighlight(a, "风起于青萍之末")
        drain()
        val b = device("b")
        // b needs the same book, found by content hash, before its drain, so the pulled highlight
        // has a book to attach to.
        book(b)
        drain()
        // This includes deleted rows, so a highlight pulled as a deletion would still appear and
        // fail the text check.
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
                // Spine 2 and offset 120 are the values b must be offered later; the last field
                // tags the row as a local move for this partition and device.
                val position = ProgressEntity(bookA.id, 2, 120, 0.6f, System.currentTimeMillis(), 1, "local:$key:${target.deviceUid}")
                a.progressDao().upsert(position)
                // 600_000 is 0.6 in parts per million (0.6 × 1,000,000), matching the fraction
                // stored in the entity.
                ReaderProgressSync.enqueue(app, a, bookA, position, 600_000, target)
            }
        }
        drain()
        val b = device("b")
        val bookB = book(b)
        drain()
        val offered = runBlocking { readerResumeCandidates(app, net.hash, bookB.id, null) }
        assertEquals(listOf(2 to 120), offered.map { it.spine to it.offset })
    }

    @Test
    fun keepingBothVersionsOfAConflictedHighlightLeavesTwoHighlightsOnBothDevices() {
        startServer()
        // Both devices edit the note of one shared highlight, a first, so b is left current with
        // the single blocked item.
        val item = net.conflict({ net.addHighlight(it, "风起于青萍之末") }, net::editNote, "甲的批注", "乙的批注")
        // b pushes its copy on the next drain, and a's drain after switching pulls it, so a ends
        // with both notes.
        assertTrue(runBlocking { ReaderSyncEngine.keepBoth(app, item.id, item.revision, item.serverVersion) })
        drain()
        assertTrue(blocked().isEmpty())
        val a = device("a")
        drain()
        assertEquals(setOf("甲的批注", "乙的批注"), runBlocking { a.highlightDao().allIncludingDeleted() }.map { it.note }.toSet())
    }

    @Test
    fun overwritingTheCloudSendsTheLocalEditToTheOtherDevice() {
        startServer()
        val item = net.conflict({ net.addHighlight(it, "风起于青萍之末") }, net::editNote, "甲的批注", "乙的批注")
        assertTrue(item.canOverwrite)
        // After this call with false and a drain, a's only highlight carries b's note, so this
        // choice sends b's local edit over the cloud version.
        assertTrue(runBlocking { ReaderSyncEngine.resolveConflict(app, item.id, false, item.revision, item.serverVersion) })
        drain()
        assertTrue(blocked().isEmpty())
        val a = device("a")
        drain()
        assertEquals("乙的批注", runBlocking { a.highlightDao().allIncludingDeleted().single().note })
    }

    @Test
    fun aConflictStaysAsShownAcrossALaterSyncAndIsResolvedAfterIt() {
        startServer()
        val item = net.conflict({ net.addHighlight(it, "风起于青萍之末") }, net::editNote, "甲的批注", "乙的批注")
        // An extra drain before resolving must leave the blocked revision unchanged, so the
        // revision and serverVersion captured earlier are still accepted.
        drain()
        assertEquals(listOf(item.revision), blocked().map { it.revision })
        assertTrue(runBlocking { ReaderSyncEngine.resolveConflict(app, item.id, false, item.revision, item.serverVersion) })
    }

    @Test
    fun metadataEditsToDifferentFieldsMergeWithoutAConflict() {
        startServer()
        book(device("a"))
        drain()
        book(device("b"))
        drain()
        net.retitle(device("a"), "青萍之末")
        drain()
        // "青萍" is the original title, so b changes only the author while a changed only the title.
        net.retitle(device("b"), "青萍", "屈原")
        // The cloud's title changed since b's baseline, b only changed the author: b's edit is requeued on the cloud's etag.
        drain()
        assertTrue(blocked().isEmpty())
        // A further drain uploads the requeued edit and its summary counts one item.
        assertEquals("已上报 1 项", drain())
    }

    @Test
    fun feedbackAppearsOnAHighlight() {
        startServer()
        val a = device("a")
        val highlight = net.addHighlight(a, "风起于青萍之末")
        drain()
        // The server stores feedback under the wire UUID form of the local uid, not the uid
        // itself.
        val uid = ReaderWire.toUuid(highlight.uid)
        net.post(
            "/stand-in/feedback",
            JSONObject().put("token", "token-1").put("highlight_uid", uid).put("favorite", true)
                .put("lights", JSONArray().put(JSONObject().put("type", 1).put("text", "好句"))),
        )
        drain()
        // insightCount is 1 because exactly one light was posted.
        val feedback = runBlocking { ReaderFeedbackSync.find(app, uid) }
        assertNotNull(feedback)
        assertTrue(feedback!!.favorite)
        assertEquals(1, feedback.insightCount)
        assertTrue(feedback.lightsJson.contains("好句"))
    }

    @Test
    fun rejectedTokenBlocksTheIdentityUntilTheUserActs() {
        startServer()
        // The server accepts only token-1, so every request from this device is rejected.
        val a = device("a", token = "wrong")
        book(a)
        assertEquals("光语密钥无效或已过期", drain())
        assertEquals("光语密钥无效或已过期", runBlocking { ReaderSyncEngine.identityIssue(app) })
        // The queued book is kept as one unbound item for this endpoint and fingerprint, not
        // dropped.
        assertEquals(1, runBlocking { a.readerSyncDao().unbound(ReaderTargets.current(app)!!.endpoint, ReaderTargets.current(app)!!.fingerprint) }.size)
    }

    @Test
    fun tooManyRequestsWaitsForRetryAfter() {
        // One request per 120 s window; the assertion below accepts any retry time of at least 100
        // s, leaving 20 s of slack.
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
        // The identity is only rate-limited, not blocked, so it needs no user action.
        assertNull(runBlocking { a.readerSyncDao().identityAttempt(target.endpoint, target.fingerprint) }!!.blockedReason)
    }

    @Test
    fun theBackgroundWorkerSyncsWhatWasQueued() {
        startServer()
        val a = device("a")
        book(a)
        // WorkManager as the manifest's start-up provider sets it up, with a validated network for CONNECTED.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            // Clearing both static instances lets initialize run even if an earlier test already
            // set WorkManager up, which would otherwise make it throw.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(app, Configuration.Builder().build())
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        // The CONNECTED constraint needs a validated internet network on the active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Turning the notes service on in the note tab registers the periodic ReaderSyncWorker.
        ReaderSyncScheduler.updatePolling(app)
        val deadline = System.currentTimeMillis() + 60_000
        // The run stores its upload time, then its summary: wait for both.
        while (NoteStore(app).lastUploadAt == 0L || NoteStore(app).lastSummary.isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "worker did not sync" }
            // Idling the main looper runs callbacks that WorkManager posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // Zero pending items for this endpoint means the worker uploaded the queued book.
        assertEquals(0, runBlocking { a.readerSyncDao().pendingEndpointCount("http://127.0.0.1:${net.port}") })
        assertEquals("已上报 1 项", NoteStore(app).lastSummary)
    }

    @Test
    fun aReadingSessionReachesTheServer() {
        startServer()
        val a = device("a")
        val recorder = ReadingSessionRecorder(app, book(a))
        runBlocking {
            // One page turn, then a move to SessionPosition(1, 900, 4, 40), is what produces the
            // asserted pages_turned 1, end_page 4 and end_offset 900.
            recorder.start(1, SessionPosition(1, 0, 3, 40), TypographyPrefs())
            recorder.onPageTurn()
            recorder.onPosition(SessionPosition(1, 900, 4, 40))
            recorder.finish()
        }
        drain()
        // This read uses the same Token auth as the device, so the records it returns are this
        // device's.
        val connection = URL("http://127.0.0.1:${net.port}/stand-in/reading-records").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Token token-1")
        val record = JSONObject(connection.inputStream.use { String(it.readBytes()) })
            .getJSONObject("data").getJSONArray("records").getJSONObject(0)
        assertEquals(listOf(net.hash, 1, 4, 900), listOf(record.getString("file_sha256"), record.getInt("pages_turned"), record.getInt("end_page"), record.getInt("end_offset")))
    }

    @Test
    fun theLibraryWebDavProfileIsReportedAndWithdrawn() {
        startServer()
        device("a")
        // Runs the profile report inline, so readDavProfile sees its result right away.
        CoReadingScheduler.launchOverride = { block -> runBlocking { block() } }
        try {
            // Library sync through the notes service's own WebDAV, as the note tab saves it.
            SyncStore(app).apply { source = "note"; enabled = true }
            CoReadingScheduler.requestDavProfile(app)
            val profile = runBlocking { CoReadingSyncEngine.readDavProfile(app) }!!
            assertEquals("shuhe" to "http://127.0.0.1:${net.port}/dav", profile.root to profile.endpoint)
            // With library sync off, the next request withdraws the profile and the read returns
            // null.
            SyncStore(app).enabled = false
            CoReadingScheduler.requestDavProfile(app)
            assertNull(runBlocking { CoReadingSyncEngine.readDavProfile(app) })
        } finally {
            // No @After resets this override, so it is reset here even if an assertion fails.
            CoReadingScheduler.launchOverride = null
        }
    }
}
