/*
 * Checks co-reading sync against a local notes server process that two tokens share, with token-2
 * as the peer and token-1 as this device. setUp has the peer upload a book, open two groups on it,
 * and push progress and one highlight, and this device joins both groups. setUp then points this
 * device's notes and library sync settings at that server. CoReadingScheduler.launchOverride runs
 * scheduled blocks inline, so request and refresh have finished before the assertions read the
 * database. tearDown undoes the override, stops the server and clears the database singleton so
 * the next test starts empty.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A peer (token-2) shares a book in two co-reading groups through the stand-in notes server in stubs/guangyu. */
@RunWith(RobolectricTestRunner::class)
class CoReadingSyncTest {
    /**
     * Holds only the book file that ContentHash reads; the server gets the same bytes by PUT.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: Process
    private var port = 0
    private lateinit var sha: String
    private lateinit var groups: List<String>

    @Before
    fun setUp() {
        // Both tokens must be accepted by the server, because setUp calls it as the peer (token-2)
        // and as this device (token-1).
        startStandIn("--token", "token-1", "--token", "token-2").let { (process, port) -> server = process; this.port = port }

        // The peer's device keeps the book in its own notes WebDAV, opens two groups on it, reads and highlights.
        val book = "第一章 开端\n山中岁月\n\n第二章 结局\n海上风云\n".toByteArray()
        // The hash comes from the exact bytes uploaded next, so the groups, the /dav file name and
        // findByHash in the tests all agree on one key; the `!!` fails setUp if hashing yields
        // null.
        sha = ContentHash.of(tmp.newFile("shared.txt").apply { writeBytes(book) })!!
        call("PUT", "/dav/shuhe/books/$sha.txt", "token-2", book, basic = true)
        // Group uids are kept in creation order, because the tests address them as groups[0] and
        // groups[1].
        groups = listOf("读书会", "夜读").map { name ->
            call("POST", "/stand-in/co-reading/create", "token-2", JSONObject().put("group_name", name).put("name", "Alice")
                .put("file_sha256", sha).put("format", "txt").put("title", "山海").toString().toByteArray())
                .getJSONObject("data").getString("group_uid")
        }
        // Joining both groups as "Me" is why each group's progress later lists exactly Alice and
        // Me.
        groups.forEach { call("POST", "/stand-in/co-reading/join", "token-1", """{"group_uid":"$it","name":"Me"}""".toByteArray()) }
        call("POST", "/app/reader/books/register", "token-2", """{"protocol_version":1,"file_sha256":"$sha","title":"山海"}""".toByteArray())
        // These values are the ones asserted later: progress_ppm 400000, spine 1 and offset 3.
        call("POST", "/app/reader/progress/sync", "token-2", JSONObject().put("protocol_version", 1).put("device_uid", "peer")
            .put("progress", JSONArray().put(JSONObject().put("file_sha256", sha).put("client_revision", 1).put("spine", 1)
                .put("offset", 3).put("progress_ppm", 400_000).put("observed_at_ms", 1_700_000_000_000))).toString().toByteArray())
        // One highlight, h-1, on spine 1 from 0 to 4; the test expects a mirrored copy of it in
        // each of the two groups.
        call("POST", "/app/reader/highlights/sync", "token-2", JSONObject().put("protocol_version", 1).put("device_uid", "peer")
            .put("highlights", JSONArray().put(JSONObject().put("highlight_uid", "h-1").put("file_sha256", sha)
                .put("operation", "upsert").put("client_revision", 1).put("mutation_uid", "m-1").put("spine", 1).put("start", 0)
                .put("end", 4).put("text", "海上风云").put("color", "green").put("style", "wavy").put("annotation", "好句")))
            .toString().toByteArray())

        // This device: the notes service with its own WebDAV as the sync source.
        NoteStore(app).apply {
            endpoint = "http://127.0.0.1:$port"
            saveToken("token-1")
            enabled = true
        }
        // Source "note" makes library sync read from the notes service's WebDAV, where the peer
        // PUT the book.
        SyncStore(app).apply {
            source = "note"
            enabled = true
        }
        CoReadingScheduler.launchOverride = { block -> runBlocking { block() } }
    }

    @After
    fun tearDown() {
        CoReadingScheduler.launchOverride = null
        server.destroy()
        // Closing the database and nulling the private instance field forces ShuheDatabase.get to
        // build a fresh database in the next test instead of returning this closed one.
        ShuheDatabase.get(app).close()
        ShuheDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun call(method: String, path: String, token: String, body: ByteArray, basic: Boolean = false) =
        callStandIn(port, method, path, token, body, basic)

    /**
     * A getter, not a stored value, so each read goes through ShuheDatabase.get.
     */
    private val db get() = ShuheDatabase.get(app)

    @Test
    fun refreshInstallsTheGroupBookAndMirrorsGroupsProgressAndPeerHighlights() = runBlocking {
        // With the inline launchOverride, this returns only after the refresh has installed the
        // book and mirrored the groups.
        CoReadingScheduler.request(app, sha)

        val book = db.bookDao().findByHash(sha)!!
        assertEquals("txt", book.format)
        val store = CoReadingStore(db, app)
        assertEquals(groups.toSet(), store.groupsForBook(sha).map { it.uid }.toSet())
        val alice = store.progress(groups[0]).single { it.name == "Alice" }
        // The list order is ppm, spine, offset, role; the first three match what the peer pushed
        // in setUp.
        assertEquals(listOf(400_000, 1, 3, 1), listOf(alice.progressPpm, alice.progressSpine, alice.progressOffset, alice.role))
        assertEquals(setOf("Alice", "Me"), store.progress(groups[1]).map { it.name }.toSet())
        val peer = store.highlightsForBook(sha)
        assertEquals(groups.toSet(), peer.map { it.groupUid }.toSet())
        peer.forEach {
            assertEquals(listOf("海上风云", "好句", "green", "wavy", "Alice", 1, 0, 4),
                listOf(it.text, it.annotation, it.color, it.style, it.authorName, it.spine, it.start, it.end))
        }
    }

    @Test
    fun leavingRemovesThatGroupOnly() = runBlocking {
        CoReadingScheduler.request(app, sha)
        // Leaving groups[0] must succeed; the checks below expect that group's highlights and
        // membership to be gone while groups[1] keeps both members' progress.
        assertTrue(CoReadingSyncEngine.leave(app, groups[0]))

        val store = CoReadingStore(db, app)
        assertEquals(listOf(groups[1]), store.groups().map { it.uid })
        assertEquals(listOf(groups[1]), store.highlightsForBook(sha).map { it.groupUid })
        assertEquals(2, store.progress(groups[1]).size)
        // The server no longer lists this device in the group, so the next refresh does not bring it back.
        CoReadingSyncEngine.refresh(app, sha)
        assertEquals(listOf(groups[1]), CoReadingStore(db, app).groups().map { it.uid })
    }
}
