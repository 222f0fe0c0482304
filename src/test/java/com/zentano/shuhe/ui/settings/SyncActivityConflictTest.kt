/*
 * Drives the sync screen's WebDAV conflict dialogs against a real server. Each test first calls
 * conflicts(), which points both devices at the server and seeds highlights. It syncs them to both
 * sides, edits them on each side with b's edit later, and syncs the app last, leaving one open
 * review per highlight. The test then opens the review list with review(), reaches a highlight's
 * choice dialog with choices(), and confirms. It polls conflictCount() until the expected number
 * is left, syncs again and reads the stored highlights. The @Before step resets WorkManager so
 * each test can initialise it again.
 */
package com.zentano.shuhe.ui.settings

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.format.BookImporter
import com.zentano.shuhe.sync.ApacheDav
import com.zentano.shuhe.sync.Device
import com.zentano.shuhe.sync.SyncScheduler
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.freshScreensDatabase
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Resolving WebDAV conflicts on the sync screen: the app and [Device] "b" both edit the same highlights and sync
 * through apache2, b first, so the app's sync leaves a conflict per highlight.
 */
@RunWith(RobolectricTestRunner::class)
class SyncActivityConflictTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Closed after each test by stop().
     */
    private val server = ApacheDav()
    private val b = Device(app, "b")
    /**
     * Filled by conflicts() with the highlights' uids in insertion order, so uids[0] is 划线1 and
     * uids[1] is 划线2.
     */
    private lateinit var uids: List<String>

    /**
     * WorkManager.initialize throws once an instance exists, so the two static instance fields are
     * cleared by reflection before each test initialises it again.
     */
    @Before fun workManager() {
        freshScreensDatabase()
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(app, Configuration.Builder().build())
    }

    @After fun stop() = server.close()

    /**
     * Runs a manual sync to completion. It fails the test with the result's message unless the
     * result is ok, and returns the result.
     */
    private fun sync(context: Context) = runBlocking { SyncScheduler.runManual(context) }.also { assertTrue(it.message, it.ok) }

    /** [count] highlights of one book: the app then notes "from a"; b later notes "from b" and colours them green. */
    private fun conflicts(count: Int) {
        // Both the app and b use the custom source with the same URL and account, so they read and
        // write one remote.
        listOf(app, b).forEach {
            SyncStore(it).apply {
                source = "custom"; url = server.url; username = server.user; savePassword(server.password); enabled = true
            }
        }
        val dao = ShuheDatabase.get(app).highlightDao()
        uids = runBlocking {
            // The imported text is one chapter heading followed by a 10-character sentence
            // repeated 40 times. Highlight i spans offsets 10i to 10i+5, so highlight 2 covers 20
            // to 25, well inside the text.
            val book = BookImporter.importStream(app, "两地书.txt", BookFormat.TXT) {
                ("第一章\n\n" + "北平的春天来得很迟。".repeat(40)).byteInputStream()
            }
            (1..count).map { i ->
                val id = dao.insert(HighlightEntity(bookId = book, spineIndex = 0, startOffset = 10 * i, endOffset = 10 * i + 5,
                    color = "yellow", text = "划线$i", note = null, chapterTitle = "第一章", createdAt = 1, updatedAt = 1))
                // insert returns only the row id. The uid is read back because b's database and
                // the assertions find the same highlight by uid.
                dao.findIncludingDeleted(id)!!.uid
            }
        }
        // First round: the app uploads the fresh highlights and b downloads them, so both sides
        // start from the same rows.
        sync(app)
        b.run { sync(b) }
        runBlocking { uids.forEach { dao.updateNote(dao.findByUid(it)!!.id, "from a", System.currentTimeMillis()) } }
        Thread.sleep(5) // b's edits are the later ones
        b.run {
            val own = ShuheDatabase.get(b).highlightDao()
            // b changes colour, style and note together, then syncs before the app. The server
            // therefore already holds b's version when the app's final sync meets its own "from a"
            // edits.
            uids.forEach { own.updateStyleAndNote(own.findByUid(it)!!.id, "green", "solid", "from b", System.currentTimeMillis()) }
            sync(b)
        }
        sync(app)
    }

    /**
     * Idles the main looper and polls up to 1500 times, sleeping 20 ms between tries. It returns
     * the first non-null value and throws an AssertionError naming what was awaited if none comes.
     */
    private fun <T : Any> until(what: String, ready: () -> T?): T {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            ready()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Counts the review entries the activity loads, so it drops as each resolution is stored.
     */
    private fun SyncActivity.conflictCount() = runBlocking { loadDavReviews().size }

    /** Opens the screen and taps its action, which reads "处理问题" while conflicts are open. */
    private fun review(activity: SyncActivity = Robolectric.buildActivity(SyncActivity::class.java,
        SyncActivity.intent(app, SyncActivity.SERVICE_LIBRARY)).setup().get()): SyncActivity {
        // Waits for the action to show 处理问题 and be enabled, then taps it to open the conflict
        // list.
        until("处理问题") { activity.findViewById<TextView>(R.id.btnSync)!!.takeIf { it.text == "处理问题" && it.isEnabled } }.performClick()
        return activity
    }

    /** The list dialog showing now, its labels, and a tap on one by its index. */
    private fun listDialog(): AlertDialog = until("a list dialog") {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView?.adapter != null }
    }
    /**
     * The adapter's item labels, in display order.
     */
    private fun labels(dialog: AlertDialog) = dialog.listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    /**
     * Only the position matters here: the clicked view is null and the id is 0.
     */
    private fun tap(dialog: AlertDialog, index: Int) = dialog.listView.performItemClick(null, index, 0)

    /** Taps the conflict of highlight [n], then returns its choice dialog and the index of b's version in it. */
    private fun choices(n: Int): Pair<AlertDialog, Int> {
        val list = listDialog()
        // Picks the row whose label starts with highlight n's text. The wait below skips the list
        // itself, because getLatestDialog can still return it until the choice dialog shows.
        tap(list, labels(list).indexOfFirst { it.startsWith("划线$n") })
        val choice = until("the choice dialog") { listDialog().takeIf { it != list } }
        // indexOfFirst gives -1 when no option names b's "from b" version, and the tests then tap
        // or index a wrong position.
        return choice to labels(choice).indexOfFirst { it.startsWith("采用版本") && "from b" in it }
    }

    /**
     * Presses the positive button of whichever AlertDialog was shown last; the cast fails if the
     * latest dialog is not an AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    private fun highlight(uid: String) = runBlocking { ShuheDatabase.get(app).highlightDao().findByUid(uid)!! }

    @Test fun singleConflictKeepsLocalOrTakesTheOtherVersion() {
        conflicts(2)
        val activity = review()
        // Highlight 1 keeps the local version, which is always the first option, and highlight 2
        // takes b's.
        val (first, _) = choices(1)
        assertTrue(labels(first)[0].startsWith("保留本机"))
        tap(first, 0)
        confirm()
        until("one conflict left") { activity.takeIf { it.conflictCount() == 1 } }
        // Reuses the same activity; the action is expected to read 处理问题 again while one conflict
        // is still open.
        review(activity)
        val (second, theirs) = choices(2)
        tap(second, theirs)
        confirm()
        until("no conflict left") { activity.takeIf { it.conflictCount() == 0 } }
        // The last sync runs before the check, so the notes asserted are those left after the
        // choices have gone through a full sync round.
        sync(app)
        assertEquals(listOf("from a", "from b"), uids.map { highlight(it).note })
    }

    @Test fun fieldMergeTakesTheChosenFieldsFromTheOtherVersion() {
        conflicts(1)
        val activity = review()
        val (choice, theirs) = choices(1)
        // The option right after b's version is the field-by-field merge.
        assertTrue(labels(choice)[theirs + 1].startsWith("逐字段合并"))
        tap(choice, theirs + 1)
        // ConflictMergeDialog: a label and a local/remote pair per differing field; the colour is taken from b.
        val merge = until("the merge dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it != choice } }
        // findViewsWithText also matches text that only contains the word, so the single exact
        // match is taken as the colour label.
        val found = ArrayList<View>().also { merge.window!!.decorView.findViewsWithText(it, "颜色", View.FIND_VIEWS_WITH_TEXT) }
        val label = found.single { (it as TextView).text == "颜色" }
        val row = label.parent as ViewGroup
        (row.getChildAt(row.indexOfChild(label) + 1) as RadioGroup).getChildAt(1).performClick()
        confirm()
        until("merged") { activity.takeIf { it.conflictCount() == 0 } }
        sync(app)
        // Only the colour came from b, so the note stays "from a" while the colour becomes green.
        assertEquals("from a" to "green", highlight(uids[0]).let { it.note to it.color })
    }

    @Test fun keepBothCopiesTheLocalHighlightAndTakesTheOtherVersion() {
        conflicts(1)
        val activity = review()
        val (choice, theirs) = choices(1)
        // Two places after b's version is the option that keeps both.
        assertTrue(labels(choice)[theirs + 2].startsWith("两条都保留"))
        tap(choice, theirs + 2)
        confirm()
        until("kept both") { activity.takeIf { it.conflictCount() == 0 } }
        sync(app)
        val all = runBlocking { ShuheDatabase.get(app).highlightDao().allIncludingDeleted() }
        // Sorted because the copy and the original may come back in any order. One row keeps "from
        // a" and the other has taken "from b".
        assertEquals(listOf("from a", "from b"), all.map { it.note }.sortedBy { it })
        // The original uid carries b's version; the local text survives only in the copy.
        assertEquals("from b", highlight(uids[0]).note)
    }

    @Test fun batchTakesTheLatestVersionOfEveryConflict() {
        conflicts(2)
        val activity = review()
        val list = listDialog()
        // The list's positive button starts the batch resolution of every conflict.
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Dialog buttons answer through the main looper: the confirmation comes up after it runs.
        until("the confirmation") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it != list } }
        confirm()
        // The batch also waits for busy to clear, so it does not pass while the run is still
        // working.
        until("both resolved") { activity.takeIf { !it.busy && it.conflictCount() == 0 } }
        sync(app)
        // Both highlights take b's note, the later edit of each pair.
        assertEquals(listOf("from b", "from b"), uids.map { highlight(it).note })
    }
}
