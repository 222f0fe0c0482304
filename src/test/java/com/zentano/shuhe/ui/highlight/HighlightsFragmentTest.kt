/*
 * Tests the global highlights tab of MainActivity and the per-book HighlightIndexActivity over one
 * book with three highlights, seeded before each test. The highlights are inserted in neither time
 * nor chapter order, so newest-first and chapter order give different rows. The tests cover
 * opening the reader, the colour filter, jumping by number, copying, editing and deleting with
 * Snackbar undo, and the feedback row with its panel. Each test reads rows through the shared
 * helpers and idles the looper with `idleUntil` while Room loads.
 */
package com.zentano.shuhe.ui.highlight

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderFeedbackEntity
import com.zentano.shuhe.data.db.ReaderIdentityEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.ReaderTargets
import com.zentano.shuhe.sync.ReaderWire
import com.zentano.shuhe.ui.freshScreensDatabase
import com.zentano.shuhe.ui.idleUntil
import com.zentano.shuhe.ui.main.MainActivity
import com.zentano.shuhe.ui.reader.ReaderActivity
import com.zentano.shuhe.ui.saveScreenshot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class HighlightsFragmentTest {
    private lateinit var db: ShuheDatabase
    private var bookId = 0L
    /**
     * Highlight ids in insertion order: ids[0] is spine 2, ids[1] is spine 0 and green, ids[2] is
     * spine 1 and the newest.
     */
    private val ids = mutableListOf<Long>()

    @Before
    fun rows() = runBlocking {
        db = freshScreensDatabase()
        bookId = db.bookDao().insert(BookEntity(title = "红楼梦", author = "曹雪芹", format = "epub", filePath = "/b.epub", contentHash = "h1",
            coverPath = null, charCount = 1000, chapterCount = 3, addedAt = 1, lastOpenedAt = 0))
        // Each triple is (spine index, text, colour); createdAt grows with the index, so the last
        // one inserted is the newest.
        listOf(Triple(2, "满纸荒唐言", "yellow"), Triple(0, "假作真时真亦假", "green"), Triple(1, "一把辛酸泪", "yellow"))
            .forEachIndexed { i, (spine, text, color) ->
                ids += db.highlightDao().insert(HighlightEntity(bookId = bookId, spineIndex = spine, startOffset = 10 * i, endOffset = 10 * i + 5,
                    color = color, text = text, note = null, chapterTitle = "第${spine + 1}回", createdAt = 1_700_000_000_000 + i, updatedAt = 1_700_000_000_000 + i))
            }
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.list)!!
    /**
     * Works only for rows already laid out; the `!!` fails the test if the row is off screen.
     */
    private fun row(activity: Activity, pos: Int): View = list(activity).findViewHolderForAdapterPosition(pos)!!.itemView
    private fun rowText(activity: Activity, pos: Int) = row(activity, pos).findViewById<TextView>(R.id.text)!!.text.toString()

    private fun globalTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navHighlights)!!.performClick()
        // The tab loads its rows from Room, so the test waits until all three are in the adapter.
        assertTrue(idleUntil { main.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 3 })
        return main
    }

    /**
     * Opens the per-book index through its own intent for the seeded book, then waits for its
     * three rows.
     */
    private fun bookIndex() = Robolectric.buildActivity(HighlightIndexActivity::class.java,
        HighlightIndexActivity.intent(RuntimeEnvironment.getApplication(), bookId)).setup().get().also { a ->
        assertTrue(idleUntil { list(a).adapter?.itemCount == 3 })
    }

    @Test
    fun globalTabListsNewestFirstAndOpensTheReaderAtAHighlight() {
        val main = globalTab()
        assertEquals(main.getString(R.string.highlight_index_count, 3), main.findViewById<TextView>(R.id.txtCount)!!.text.toString())
        // Newest first puts ids[2], inserted last, at row 0.
        assertEquals("一把辛酸泪", rowText(main, 0))
        assertEquals("红楼梦", row(main, 0).findViewById<TextView>(R.id.title)!!.text.toString())
        saveScreenshot(main, "highlights")
        row(main, 0).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component?.className)
        assertEquals(bookId, started.getLongExtra("book_id", 0))
        // The click opens the reader at the book, with the highlight to jump to.
        assertEquals(ids[2], started.getLongExtra(ReaderActivity.EXTRA_HIGHLIGHT_ID, 0))
    }

    @Test
    fun colourFilterPopupNarrowsTheList() {
        val main = globalTab()
        main.findViewById<View>(R.id.btnColor)!!.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        // Rows: all colours, then HighlightColor.entries (yellow, green, ...).
        (popup.contentView as android.view.ViewGroup).getChildAt(2).performClick()
        assertTrue(idleUntil { list(main).adapter?.itemCount == 1 })
        assertEquals("假作真时真亦假", rowText(main, 0))
        // The count text shows both the total (3) and the number that passes the filter (1).
        assertEquals(main.getString(R.string.highlight_index_count_filtered, 3, 1), main.findViewById<TextView>(R.id.txtCount)!!.text.toString())
    }

    @Test
    fun bookModeListsByChapterAndFindsANumber() {
        val index = bookIndex()
        // Book mode orders the rows by spine 0, 1, 2, which is ids[1], ids[2], ids[0].
        assertEquals(listOf("假作真时真亦假", "一把辛酸泪", "满纸荒唐言"), (0..2).map { rowText(index, it) })
        saveScreenshot(index, "highlight_index")
        index.findViewById<View>(R.id.btnFindNumber)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Reads the number the database gave ids[1], so the test does not assume how numbers are
        // assigned.
        val number = runBlocking { db.highlightDao().findIncludingDeleted(ids[1])!!.number }
        // With only three highlights, 999 matches none, and the dialog must show its error rather
        // than close.
        dialog.findViewById<TextView>(R.id.numberInput)!!.text = "999"
        dialog.findViewById<View>(R.id.btnNumberJump)!!.performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.txtNumberError)!!.visibility)
        dialog.findViewById<TextView>(R.id.numberInput)!!.text = number.toString()
        dialog.findViewById<View>(R.id.btnNumberJump)!!.performClick()
        // A good number finishes the index with the highlight's id and spine index (0 for ids[1])
        // as its result.
        assertEquals(Activity.RESULT_OK, shadowOf(index).resultCode)
        assertEquals(ids[1], shadowOf(index).resultIntent.getLongExtra("highlight_id", 0))
        assertEquals(0, shadowOf(index).resultIntent.getIntExtra("spine_index", -1))
        assertTrue(index.isFinishing)
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        val main = globalTab()
        // Row 0 of the global tab is ids[2], so its text is what the clipboard must hold.
        row(main, 0).findViewById<View>(R.id.btnCopy)!!.performClick()
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("一把辛酸泪", clip.getItemAt(0).text.toString())
    }

    @Test
    fun editChangesStyleColourAndNoteAndUndoRestoresThem() {
        // Row 0 of the book index is ids[1], the green spine-0 highlight that the assertions below
        // read.
        val index = bookIndex()
        row(index, 0).findViewById<View>(R.id.btnEdit)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Third swatch of each row: DASHED, BLUE.
        fun swatches(slot: Int) = ((dialog.findViewById<android.view.ViewGroup>(slot)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup)
        (swatches(R.id.slotStyle).getChildAt(2) as android.view.ViewGroup).getChildAt(0).performClick()
        (swatches(R.id.slotColor).getChildAt(2) as android.view.ViewGroup).getChildAt(0).performClick()
        // The surrounding spaces are typed on purpose; the saved note must be the trimmed "好句".
        dialog.findViewById<TextView>(R.id.noteInput)!!.text = "  好句  "
        dialog.findViewById<View>(R.id.btnStyleConfirm)!!.performClick()
        assertTrue(idleUntil { runBlocking { db.highlightDao().findIncludingDeleted(ids[1])!!.note } == "好句" })
        val edited = runBlocking { db.highlightDao().findIncludingDeleted(ids[1])!! }
        assertEquals("dashed", edited.style)
        assertEquals("blue", edited.color)
        // The index reports RESULT_CHANGED so its caller knows a highlight was edited.
        assertEquals(HighlightsFragment.RESULT_CHANGED, shadowOf(index).resultCode)
        // Undo must restore the earlier note (null) and colour (green) together.
        undo(index)
        assertTrue(idleUntil { runBlocking { db.highlightDao().findIncludingDeleted(ids[1])!!.note } == null })
        assertEquals("green", runBlocking { db.highlightDao().findIncludingDeleted(ids[1])!!.color })
    }

    @Test
    fun deleteAfterConfirmAndUndoBringsItBack() {
        val main = globalTab()
        // Row 0 here is ids[2]; the delete happens only after the confirm dialog's positive
        // button.
        row(main, 0).findViewById<View>(R.id.btnDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { list(main).adapter?.itemCount == 2 })
        // Deletion is soft: the row leaves the list but stays in the database with deletedAt set.
        assertTrue(runBlocking { db.highlightDao().findIncludingDeleted(ids[2])!!.deletedAt } != null)
        undo(main)
        assertTrue(idleUntil { list(main).adapter?.itemCount == 3 })
        // Undo clears deletedAt, and the row comes back to the list.
        assertNull(runBlocking { db.highlightDao().findIncludingDeleted(ids[2])!!.deletedAt })
    }

    @Test
    fun feedbackRowShowsAndTappingOpensTheGuangyuPanel() {
        // The notes account's feedback on the newest highlight, stored as ReaderFeedbackSync stores it.
        NoteStore(RuntimeEnvironment.getApplication()).saveToken("tok")
        val target = ReaderTargets.configured(RuntimeEnvironment.getApplication())!!
        runBlocking {
            db.readerSyncDao().putIdentity(ReaderIdentityEntity(target.endpoint, target.fingerprint, "acct", 1))
            // The feedback is keyed by the UUID form of ids[2]'s uid, so it belongs to row 0 of
            // the global tab.
            val uid = ReaderWire.toUuid(db.highlightDao().findIncludingDeleted(ids[2])!!.uid)
            db.readerSyncDao().putFeedback(ReaderFeedbackEntity(target.accountKey("acct"), uid, "h1", "n1", true, 1, 0, "v1",
                """[{"type":1,"text":"字字看来皆是血","created_at_ms":1700000000000}]""", 1))
        }
        val main = globalTab()
        val feedback = { row(main, 0).findViewById<TextView>(R.id.feedback)!! }
        // The feedback row fills in only after its query answers, so the test waits for it to
        // become visible.
        assertTrue(idleUntil { feedback().visibility == View.VISIBLE })
        assertEquals("字字看来皆是血", feedback().text.toString())
        assertEquals(View.VISIBLE, row(main, 0).findViewById<View>(R.id.feedbackStats)!!.visibility)
        row(main, 0).performClick()
        val panel = ShadowDialog.getLatestDialog()
        assertTrue(panel.isShowing)
        // Collects the text of every TextView under a view, so the panel's content can be checked
        // without knowing its layout.
        fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        assertTrue(texts(panel.window!!.decorView).contains("字字看来皆是血"))
        // The panel stands in for the jump: the reader is not started yet.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /**
     * Waits for the Snackbar's action button to exist, since it appears only after the edit or
     * delete has been saved, then clicks it.
     */
    private fun undo(activity: Activity) {
        lateinit var action: View
        assertTrue(idleUntil {
            activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.also { action = it } != null
        })
        action.performClick()
    }
}
