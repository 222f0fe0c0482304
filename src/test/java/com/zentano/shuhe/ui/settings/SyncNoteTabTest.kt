/*
 * Checks how the sync screen's note tab settles items that NoteStandIn reports as blocked. Each
 * test builds the situation with NoteStandIn: a highlight or title edited on two devices, or an
 * upload the server refuses. It then opens the tab, taps its action and picks an option in the
 * dialogs by visible text. It waits until nothing is blocked and reads each device's database
 * through net.device(). Scheduler requests are replaced for the test and restored in tearDown.
 */
package com.zentano.shuhe.ui.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.zentano.shuhe.R
import com.zentano.shuhe.sync.NoteStandIn
import com.zentano.shuhe.sync.ReaderSyncScheduler
import com.zentano.shuhe.ui.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Blocked notes-service items resolved from the sync screen's note tab; two devices sync through the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SyncNoteTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private val net = NoteStandIn(app)

    @Before fun setUp() {
        // A lambda that ignores both arguments replaces scheduler requests. tearDown sets it back
        // to null.
        ReaderSyncScheduler.requestOverride = { _, _ -> }
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
    }

    @After fun tearDown() {
        ReaderSyncScheduler.requestOverride = null
        net.close()
    }

    /** Opens the note tab and taps its action, which reads "处理问题" while items are blocked. */
    private fun openIssues(): SyncActivity {
        val activity = Robolectric.buildActivity(SyncActivity::class.java, SyncActivity.intent(app, SyncActivity.SERVICE_NOTE)).setup().get()
        // The action reads 处理问题 only while items are blocked, so the test waits for that before
        // tapping.
        assertTrue(idleUntil { activity.findViewById<TextView>(R.id.btnSync)!!.text.toString() == "处理问题" })
        activity.findViewById<View>(R.id.btnSync)!!.performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        return activity
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps the view in the latest dialog whose text is [label]. */
    private fun tapText(label: String) {
        // Depth-first search for the first TextView whose whole text equals label. It returns null
        // when none matches, and the !! below then fails the test.
        fun find(view: View): View? = if (view is TextView && view.text.toString() == label) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(dialog().window!!.decorView)!!.performClick()
    }

    /** Opens the one blocked highlight conflict from the note tab and picks [action] for it. */
    private fun resolveHighlightConflict(action: Int): SyncActivity {
        // The two note texts are the competing edits. The assertions in each test show which text
        // each device ends with.
        net.conflict({ net.addHighlight(it, "风起于青萍之末") }, net::editNote, "甲的批注", "乙的批注")
        val activity = openIssues()
        // Tapping row 0 opens the only blocked item.
        dialog().listView.performItemClick(null, 0, 0)
        tapText(activity.getString(action))
        return activity
    }

    @Test fun aHighlightConflictIsResolvedByAdoptingTheCloudVersion() {
        resolveHighlightConflict(R.string.note_adopt_cloud)
        assertTrue(idleUntil { net.blocked().isEmpty() })
        val b = net.device("b")
        assertEquals("甲的批注", runBlocking { b.highlightDao().allIncludingDeleted().single().note })
    }

    @Test fun aHighlightConflictIsResolvedFieldByField() {
        resolveHighlightConflict(R.string.note_merge_fields)
        // The merge dialog lists the annotation; the cloud's is taken.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The merge dialog prefixes the cloud's value with 云端, so this taps the cloud annotation.
        tapText("云端甲的批注")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { net.blocked().isEmpty() })
        assertEquals("甲的批注", runBlocking { net.device("b").highlightDao().allIncludingDeleted().single().note })
    }

    @Test fun stoppingTheUploadKeepsTheLocalEditOnThisDeviceOnly() {
        resolveHighlightConflict(R.string.note_stop_upload)
        // Waits until the positive button reads the confirm label, which shows that the
        // confirmation is up.
        assertTrue(idleUntil { dialog().getButton(AlertDialog.BUTTON_POSITIVE)?.text == app.getString(R.string.confirm) })
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { net.blocked().isEmpty() })
        // Each drain runs the queued exchanges before that device's rows are read, so b keeps its
        // own note and a keeps the other.
        net.drain()
        assertEquals("乙的批注", runBlocking { net.device("b").highlightDao().allIncludingDeleted().single().note })
        net.drain()
        assertEquals("甲的批注", runBlocking { net.device("a").highlightDao().allIncludingDeleted().single().note })
    }

    @Test fun metadataConflictsAreResolvedTogetherByKeepingTheCloud() {
        net.conflict({ net.book(it) }, net::retitle, "青萍之末", "风起青萍")
        openIssues()
        // The neutral button of the issue list settles all title conflicts at once, and a
        // confirmation follows.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(idleUntil { dialog().getButton(AlertDialog.BUTTON_POSITIVE)?.text == app.getString(R.string.confirm) })
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { net.blocked().isEmpty() })
        val b = net.device("b")
        assertEquals("青萍之末", runBlocking { b.bookDao().findByHash(net.hash)!!.title })
    }

    @Test fun aHighlightTheServerRefusedIsRetriedFromTheTab() {
        net.addHighlight(net.device("a"), "风起于青萍之末")
        // The server is told to refuse the highlight sync path, so the drain leaves the highlight
        // refused, not uploaded.
        net.post("/stand-in/refuse", org.json.JSONObject().put("path", "/app/reader/highlights/sync"))
        net.drain()
        val activity = Robolectric.buildActivity(SyncActivity::class.java, SyncActivity.intent(app, SyncActivity.SERVICE_NOTE)).setup().get()
        val button = activity.findViewById<TextView>(R.id.btnSync)!!
        // The action reads 重试同步 while the refused item waits. After the tap the test waits for
        // that text to go and for the button to be enabled again.
        assertTrue(idleUntil { button.text.toString() == "重试同步" })
        button.performClick()
        assertTrue(idleUntil { button.text.toString() != "重试同步" && button.isEnabled })
        // b receives the book first, so after the drain it holds the retried highlight with its
        // text.
        net.book(net.device("b"))
        net.drain()
        assertEquals("风起于青萍之末", runBlocking { net.device("b").highlightDao().allIncludingDeleted().single().text })
    }
}
