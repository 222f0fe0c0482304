package com.zentano.shuhe.ui.library

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.format.BookImporter
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.freshScreensDatabase
import com.zentano.shuhe.ui.idleUntil
import com.zentano.shuhe.ui.main.MainActivity
import com.zentano.shuhe.ui.saveScreenshot
import com.zentano.shuhe.ui.reader.ReaderActivity
import com.zentano.shuhe.ui.settings.SyncActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The shelf tab: imported books, search, sort, removing and opening a book. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ShelfFragmentTest {
    /** Room and the import run on their own threads; a loaded machine can take more than 5 s. */
    private fun settle(done: () -> Boolean) = (1..6).any { idleUntil(done) }

    /** Two TXT books: "Alpha" added first, "Beta" added later. */
    private fun library(): Pair<ShuheDatabase, List<Long>> {
        val db = freshScreensDatabase()
        val app = RuntimeEnvironment.getApplication()
        val ids = listOf("Alpha" to 1_000L, "Beta" to 2_000L).map { (name, added) ->
            runBlocking {
                BookImporter.importStream(app, "$name.txt", BookFormat.TXT, addedAt = added) {
                    ("第一章\n\n$name " + "北平的春天来得很迟。".repeat(30)).byteInputStream()
                }
            }
        }
        return db to ids
    }

    private fun shelf(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun titles(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.bookList)!!
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title)!!.text.toString() }
    }

    @Test
    fun shelfShowsImportedBooksAndSearchFiltersByTitle() {
        library()
        val activity = shelf()
        assertTrue(settle { titles(activity) == listOf("Beta", "Alpha") })
        saveScreenshot(activity, "shelf")

        activity.findViewById<android.view.View>(R.id.btnSearchIcon)!!.performClick()
        activity.findViewById<EditText>(R.id.searchInput)!!.setText("alp")
        assertTrue(settle { titles(activity) == listOf("Alpha") })
    }

    @Test
    fun sortChangesOrderAndIsKeptInPrefs() {
        library()
        val activity = shelf()
        assertTrue(settle { titles(activity) == listOf("Beta", "Alpha") })

        activity.findViewById<android.view.View>(R.id.btnSort)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, LibrarySort.TITLE.ordinal, 0)
        assertTrue(settle { titles(activity) == listOf("Alpha", "Beta") })

        // A new shelf reads the sort back from the library prefs.
        val again = shelf()
        assertTrue(settle { titles(again) == listOf("Alpha", "Beta") })
    }

    @Test
    fun selectedBookIsRemovedAsSoftDelete() {
        val (db, ids) = library()
        val activity = shelf()
        assertTrue(settle { titles(activity).size == 2 })

        activity.findViewById<android.view.View>(R.id.btnEdit)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.findViewById<RecyclerView>(R.id.bookList)!!.getChildAt(1).performClick() // Alpha
        assertTrue(settle { activity.findViewById<android.view.View>(R.id.btnRemoveSelected)!!.isEnabled })
        activity.findViewById<android.view.View>(R.id.btnRemoveSelected)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(settle { titles(activity) == listOf("Beta") })
        assertNotNull(runBlocking { db.bookDao().findById(ids[0]) }!!.deletedAt)
        assertNull(runBlocking { db.bookDao().findById(ids[1]) }!!.deletedAt)
    }

    @Test
    fun tappingBookStartsReader() {
        library()
        val activity = shelf()
        assertTrue(settle { titles(activity).size == 2 })

        activity.findViewById<RecyclerView>(R.id.bookList)!!.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun syncIssueBadgeShowsTheCountAndOpensSyncSettings() {
        freshScreensDatabase()
        // Library sync on and set up, with its last run failed: one issue.
        SyncStore(RuntimeEnvironment.getApplication()).apply {
            source = "custom"; url = "http://127.0.0.1:1/dav"; username = "u"; savePassword("p"); enabled = true
            lastError = "连接失败"
        }
        val activity = shelf()
        val badge = activity.findViewById<TextView>(R.id.syncIssueBadge)!!
        assertTrue(settle { badge.visibility == android.view.View.VISIBLE })
        assertEquals("1", badge.text.toString())
        badge.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SyncActivity::class.java.name, started.component!!.className)
        assertEquals(SyncActivity.SERVICE_LIBRARY, started.getStringExtra(SyncActivity.EXTRA_SERVICE))
    }
}
