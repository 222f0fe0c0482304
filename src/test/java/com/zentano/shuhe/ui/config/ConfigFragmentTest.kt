/*
 * Checks MainActivity's settings tab against a fresh database seeded with two books, one highlight
 * each and one 150-second reading session. It waits for the totals, checks that library sync reads
 * as off, then clicks each settings row and the About row. It also saves a screenshot of the tab.
 */
package com.zentano.shuhe.ui.config

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReadingSessionEntity
import com.zentano.shuhe.ui.freshScreensDatabase
import com.zentano.shuhe.ui.idleUntil
import com.zentano.shuhe.ui.library.FolderActivity
import com.zentano.shuhe.ui.main.MainActivity
import com.zentano.shuhe.ui.saveScreenshot
import com.zentano.shuhe.ui.settings.ReadingLogActivity
import com.zentano.shuhe.ui.settings.SyncActivity
import com.zentano.shuhe.ui.settings.TypographyActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics lets saveScreenshot draw real pixels, and the qualifiers fix the screen size so
 * the screenshot is the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ConfigFragmentTest {
    @Test
    fun settingsTabShowsTotalsAndOpensEachRow() {
        val db = freshScreensDatabase()
        runBlocking {
            // Each book gets one highlight, so books and highlights should both total 2.
            repeat(2) { i ->
                val book = db.bookDao().insert(BookEntity(title = "书$i", author = null, format = "txt", filePath = "/b$i.txt",
                    coverPath = null, charCount = 10, chapterCount = 1, addedAt = 1, lastOpenedAt = 0))
                db.highlightDao().insert(HighlightEntity(bookId = book, spineIndex = 0, startOffset = 0, endOffset = 2,
                    color = "yellow", text = "字$i", note = null, chapterTitle = null, createdAt = 1))
            }
            // 150_000 ms is 2.5 minutes, and the minutes total must show 2.
            db.readingSessionDao().insert(ReadingSessionEntity(bookHash = "h", bookTitle = "书0", startedAt = 1, endedAt = 150_001,
                durationMs = 150_000, pagesTurned = 3, chaptersVisited = 1, highlightsAdded = 1, startChapter = 0, endChapter = 0))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navConfig)!!.performClick()
        fun text(id: Int) = main.findViewById<TextView>(id)?.text?.toString()
        // Room loads the totals off the main thread, so the test idles the looper until all three
        // show.
        assertTrue(idleUntil { text(R.id.statBooks) == "2" && text(R.id.statHighlights) == "2" && text(R.id.statMinutes) == "2" })
        // This test configures no sync, so the library-sync row shows the "off" text.
        assertEquals(main.getString(R.string.config_off), text(R.id.trailingLibrarySync))
        saveScreenshot(main, "config")

        val rows = mapOf(
            R.id.rowLog to ReadingLogActivity::class.java,
            R.id.rowLibrary to FolderActivity::class.java,
            R.id.rowLibrarySync to SyncActivity::class.java,
            R.id.rowTypography to TypographyActivity::class.java,
        )
        // `nextStartedActivity` takes one intent per call, so each click is checked against only
        // the activity it started.
        for ((row, target) in rows) {
            main.findViewById<View>(row)!!.performClick()
            assertEquals(target.name, shadowOf(main).nextStartedActivity.component?.className)
        }
        main.findViewById<View>(R.id.rowAbout)!!.performClick()
        // The About row opens an AlertDialog, not an activity, so the test reads the newest
        // dialog's message.
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(about.findViewById<TextView>(android.R.id.message)!!.text.contains("0.3.24"))
    }
}
