package com.zentano.shuhe.ui.library

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.format.SampleBooks
import com.zentano.shuhe.ui.freshScreensDatabase
import com.zentano.shuhe.ui.idleUntil
import com.zentano.shuhe.ui.saveScreenshot
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class FolderActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Picks [dir] through the system folder picker's result, as the user does with "add folder". */
    private fun addFolderThroughPicker(activity: FolderActivity, dir: File) {
        val tree = TestTreeProvider.install(dir)
        activity.findViewById<View>(R.id.btnAdd)!!.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
    }

    /** Import runs on Room's and IO threads; a loaded machine can take more than idleUntil's 5 s. */
    private fun settle(done: () -> Boolean) = (1..6).any { idleUntil(done) }

    private fun books(db: ShuheDatabase) = runBlocking { db.bookDao().observeAll().first().size }

    private fun row(activity: FolderActivity): View? =
        activity.findViewById<RecyclerView>(R.id.folderList)!!.getChildAt(0)

    @Test
    fun addedFolderIsScannedAndItsBooksImported() {
        val db = freshScreensDatabase()
        val dir = tmp.newFolder("Books")
        SampleBooks.epub(File(dir, "hongloumeng.epub"))
        SampleBooks.fb2(File(tmp.newFolder("Books", "sub"), "novel.fb2"))
        File(dir, "notes.pdf").writeText("not a book")
        val activity = Robolectric.buildActivity(FolderActivity::class.java).setup().get()

        addFolderThroughPicker(activity, dir)

        assertTrue(settle { books(db) == 2 && runBlocking { db.folderDao().all() }.single().lastScanAt > 0 })
        assertEquals("Books", runBlocking { db.folderDao().all() }.single().name)
        assertTrue(settle { row(activity)?.findViewById<TextView>(R.id.meta)?.text?.startsWith("2 本 · 上次扫描") == true })
        saveScreenshot(activity, "folders")
    }

    @Test
    fun rescanFindsNewBooksAndRemovingAFolderKeepsThem() {
        val db = freshScreensDatabase()
        val dir = tmp.newFolder("Books")
        SampleBooks.epub(File(dir, "a.epub"))
        val activity = Robolectric.buildActivity(FolderActivity::class.java).setup().get()
        addFolderThroughPicker(activity, dir)
        val scanAll = activity.findViewById<View>(R.id.btnScanAll)!!
        assertTrue(settle { books(db) == 1 && scanAll.isEnabled })

        SampleBooks.txt(File(dir, "b.txt"))
        TestTreeProvider.install(dir)
        scanAll.performClick()
        assertTrue(settle { books(db) == 2 })

        assertTrue(settle { row(activity) != null })
        row(activity)!!.findViewById<View>(R.id.btnRemove)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(settle { runBlocking { db.folderDao().all() }.isEmpty() })
        assertEquals(2, books(db))
    }
}
