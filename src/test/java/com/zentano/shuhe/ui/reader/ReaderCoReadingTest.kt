/*
 * Tests the reader's co-reading features under Robolectric against a local notes server process.
 * `setUp` starts that server with two tokens and builds a shared group for the open book as the
 * peer (token-2). It adds the reader (token-1) to the group, registers the book and syncs the
 * peer's progress and one highlight. It then points `NoteStore` at the server as token-1, stores
 * the book row, launches `ReaderActivity` and answers `onReady` for its first load. Each test
 * polls with `until` and checks the `setPeerHighlights` scripts recorded by the WebView shadow and
 * the dialogs on screen.
 */
package com.zentano.shuhe.ui.reader

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.zentano.shuhe.R
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.engine.ReaderBridge
import com.zentano.shuhe.format.SampleBooks
import com.zentano.shuhe.sync.CoReadingStore
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.callStandIn
import com.zentano.shuhe.sync.startStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/**
 * The reader's co-reading side: a peer (token-2, "Alice") holds a group on the open book in the stand-in notes server
 * (stubs/guangyu), with her progress and one highlight; the test plays reader.js as ReaderActivityTest does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReaderActivityTest.RecordingWebView::class])
class ReaderCoReadingTest {
    /**
     * Holds the sample epub that the book row and its content hash come from.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Wall-clock milliseconds of the last `until` pass; 0 means no pass has run yet.
     */
    private var synced = 0L
    private val db get() = ShuheDatabase.get(app)
    private lateinit var server: Process
    private var port = 0
    private lateinit var sha: String
    private lateinit var activity: ReaderActivity
    /**
     * Reads through the activity's WebView, so it works only after `setUp` has built the activity.
     */
    private val web get() = Shadow.extract<ReaderActivityTest.RecordingWebView>(activity.findViewById<WebView>(R.id.webView)!!)

    @Before
    fun setUp() {
        // The server accepts both tokens; the returned pair is split into the process and its
        // port.
        startStandIn("--token", "token-1", "--token", "token-2").let { (process, port) -> server = process; this.port = port }
        val file = SampleBooks.epub(tmp.newFile("b.epub"))
        // One hash ties together the group, the peer's data and the local book row; a null hash
        // fails here through `!!`.
        sha = ContentHash.of(file)!!
        // Token-2 creates the group, so the peer is its owner; the group uid is read back to join
        // it.
        val group = call("/stand-in/co-reading/create", "token-2", JSONObject().put("group_name", "读书会").put("name", "Alice")
            .put("file_sha256", sha).put("format", "epub").put("title", "红楼梦")).getJSONObject("data").getString("group_uid")
        // Joining as token-1 gives the group the two members that the panel test counts.
        call("/stand-in/co-reading/join", "token-1", JSONObject().put("group_uid", group).put("name", "Me"))
        call("/app/reader/books/register", "token-2", JSONObject().put("protocol_version", 1).put("file_sha256", sha).put("title", "红楼梦"))
        // `progress_ppm` of 400000 is the 40% that the panel test expects on the peer's row.
        call("/app/reader/progress/sync", "token-2", JSONObject().put("protocol_version", 1).put("device_uid", "peer")
            .put("progress", JSONArray().put(JSONObject().put("file_sha256", sha).put("client_revision", 1).put("spine", 1)
                .put("offset", 3).put("progress_ppm", 400_000).put("observed_at_ms", 1_700_000_000_000))))
        // A highlight on spine 0, characters 3 to 6, with wavy style and an annotation; later
        // tests read these values back from the drawn marks and the dialog.
        call("/app/reader/highlights/sync", "token-2", JSONObject().put("protocol_version", 1).put("device_uid", "peer")
            .put("highlights", JSONArray().put(JSONObject().put("highlight_uid", "h-1").put("file_sha256", sha)
                .put("operation", "upsert").put("client_revision", 1).put("mutation_uid", "m-1").put("spine", 0).put("start", 3)
                .put("end", 6).put("text", "甄士隐").put("color", "green").put("style", "wavy").put("annotation", "好句"))))
        // Robolectric starts no content providers, so WorkManager (the reader's sync) is set up here.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        // The reader syncs as token-1 against the local server.
        NoteStore(app).apply {
            endpoint = "http://127.0.0.1:$port"
            saveToken("token-1")
            enabled = true
        }
        // The row's `contentHash` matches the group's `file_sha256`, and its id opens the
        // activity.
        val id = runBlocking {
            db.bookDao().insert(BookEntity(title = "红楼梦", author = null, format = "epub", filePath = file.path, coverPath = null,
                charCount = 0, chapterCount = 0, addedAt = 1, lastOpenedAt = 0, contentHash = sha))
        }
        activity = Robolectric.buildActivity(ReaderActivity::class.java, ReaderActivity.intent(app, id)).setup().get()
        // Plays reader.js's onReady for the first chapter.
        until { web.lastLoadDataWithBaseURL != null }
        // The `documentId` is taken from the loaded HTML so that `onReady` answers the load that
        // is actually current; a missing id fails through `!!`.
        val doc = Regex("documentId:(\\d+)").find(web.lastLoadDataWithBaseURL.data)!!.groupValues[1]
        (web.getJavascriptInterface(ReaderActivity.BRIDGE) as ReaderBridge).onReady("3,0,$doc,0")
    }

    @After
    fun tearDown() {
        server.destroy()
        db.close()
        // Clears the database singleton by reflection so the next test opens a fresh instance.
        ShuheDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun call(path: String, token: String, body: JSONObject) =
        callStandIn(port, "POST", path, token, body.toString().toByteArray())

    /**
     * Polls up to 500 times with 10 ms sleeps and throws `AssertionError` if the condition never
     * holds.
     */
    private fun until(cond: () -> Boolean) {
        repeat(500) {
            // Robolectric's uptime stands still while the test waits; it is moved on with the wall clock, as on a device,
            // since the co-reading mirror's lease is void when the two clocks disagree by more than 2 s.
            val now = System.currentTimeMillis()
            // The first pass idles 0 ms because `synced` is 0; if 12 ms of wall time then pass,
            // the next pass idles the looper by 12 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (synced == 0L) 0 else now - synced))
            synced = now
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Returns the arguments of the last peer-highlight script with its closing parenthesis kept,
     * for example `[...], false)`, or null if none was sent.
     */
    private fun drawn() = web.scripts.lastOrNull { it.first.startsWith(PEERS) }?.first?.removePrefix(PEERS)

    /** Waits until the page was last given [marks] with [dimmed]. */
    private fun drawnUntil(marks: String, dimmed: Boolean) = until { drawn() == "$marks, $dimmed)" }

    /** The peer marks once the refresh started by opening the book has drawn them. */
    private fun peerMarks(): String {
        until { drawn()?.startsWith("[{") == true }
        // Drops the trailing `, <dimmed>)` and keeps only the marks array.
        return drawn()!!.substringBeforeLast(", ")
    }

    /**
     * Searches the view tree depth-first and returns the first `TextView` whose text matches
     * exactly.
     */
    private fun View.find(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    private fun openPanel(): View {
        activity.findViewById<View>(R.id.btnCoReading)!!.performClick()
        // Waits for both the activity's panel field and a showing dialog before returning the
        // dialog's root view.
        until { activity.coReadingPanel != null && ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun panelShowsTheGroupAndItsMembersProgress() {
        // Waiting for the marks first ensures the sync has finished before the panel is read.
        peerMarks()
        val panel = openPanel()
        panel.find("读书会")!!
        panel.find("2 位成员 · 共读进度 20%")!!
        panel.find("Alice · 群主  40%")!!
    }

    @Test
    fun overlayDimAndGroupTogglesChangeThePeerMarks() {
        val marks = peerMarks()
        val mark = JSONArray(marks).getJSONObject(0)
        // The first mark carries the peer highlight's offsets and style as synced in `setUp`.
        assertEquals(listOf(3, 6, "wavy"), listOf(mark.getInt("start"), mark.getInt("end"), mark.getString("style")))
        val panel = openPanel()
        panel.find(app.getString(R.string.co_reading_dim))!!.performClick()
        // Dimming changes only the second argument; the marks stay the same.
        drawnUntil(marks, true)
        // Tapping the group's name hides its marks while dimming stays on, and a second tap brings
        // them back.
        panel.find("读书会")!!.performClick()
        drawnUntil("[]", true)
        panel.find("读书会")!!.performClick()
        drawnUntil(marks, true)
        // Turning the overlay off also sends an empty array.
        panel.find(app.getString(R.string.co_reading_overlay))!!.performClick()
        drawnUntil("[]", true)
    }

    @Test
    fun peerHighlightOpensFromItsMarkAndFromThePanel() {
        // The mark's uid is what the page passes back when the user taps a highlight.
        val uid = JSONArray(peerMarks()).getJSONObject(0).getString("uid")
        (web.getJavascriptInterface(ReaderActivity.BRIDGE) as ReaderBridge).onCoReadingHighlightTapped(uid)
        until { activity.coReadingPeerDialog?.isShowing == true }
        // The dialog joins the highlight text and its annotation with a blank line.
        activity.coReadingPeerDialog!!.window!!.decorView.apply { find("Alice 的划线")!!; find("甄士隐\n\n好句")!! }
        activity.coReadingPeerDialog!!.dismiss()

        // The panel's row jumps to the highlight and shows it.
        openPanel().find("Alice：甄士隐")!!.performClick()
        // The jump starts a new load whose `documentId` is 2; the test then answers `onReady` with
        // that id.
        until { web.lastLoadDataWithBaseURL.data.contains("documentId:2") }
        assertEquals(0, activity.viewModel.chapterIndex)
        (web.getJavascriptInterface(ReaderActivity.BRIDGE) as ReaderBridge).onReady("3,0,2,0")
        // The offset 3 is the highlight's start.
        until { web.scripts.any { it.first == "Shuhe.goToOffset(3)" } }
        activity.coReadingPeerDialog!!.window!!.decorView.find("Alice 的划线")!!
    }

    @Test
    fun leavingTheGroupRemovesIt() {
        peerMarks()
        // Leaving a group asks for confirmation, so the positive button of the following alert is
        // clicked.
        openPanel().find(app.getString(R.string.co_reading_leave))!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The refresh after leaving asks the server again: the group stays gone and the page has no peer marks.
        drawnUntil("[]", false)
        // The local store holds no groups after the server's answer.
        assertEquals(emptyList<Any>(), runBlocking { CoReadingStore(db, app).groups() })
    }

    private companion object {
        /**
         * This must match the script text exactly as the activity sends it, or `drawn` finds
         * nothing.
         */
        const val PEERS = "window.Shuhe && Shuhe.setPeerHighlights("
    }
}
