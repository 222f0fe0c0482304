package com.zentano.shuhe.ui.main

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R
import com.zentano.shuhe.data.ReadingResumeStore
import com.zentano.shuhe.data.TypographyStore
import com.zentano.shuhe.data.model.TypographyPrefs
import com.zentano.shuhe.format.SampleBooks
import com.zentano.shuhe.ui.freshScreensDatabase
import com.zentano.shuhe.ui.idleUntil
import com.zentano.shuhe.ui.reader.ReaderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun tabShown(activity: MainActivity): String? =
        activity.supportFragmentManager.findFragmentById(R.id.tabContainer)?.tag

    @Test
    fun tappingEachNavItemShowsItsTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("SHELF", tabShown(activity))

        activity.findViewById<View>(R.id.navHighlights)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("HIGHLIGHTS", tabShown(activity))
        assertTrue(activity.findViewById<View>(R.id.navHighlights)!!.isSelected)
        assertFalse(activity.findViewById<View>(R.id.navShelf)!!.isSelected)

        activity.findViewById<View>(R.id.navConfig)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("CONFIG", tabShown(activity))

        activity.findViewById<View>(R.id.navShelf)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SHELF", tabShown(activity))
        assertEquals(1, activity.supportFragmentManager.fragments.size)
    }

    @Test
    fun monoScreenModeGivesTheMonochromeChrome() {
        val app = RuntimeEnvironment.getApplication()
        val store = TypographyStore(app)
        store.save(store.load().copy(screen = TypographyPrefs.SCREEN_COLOR))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(controller.get().monochromeUi)

        // Chosen on the typography screen above; back on the main screen it is recreated in mono.
        store.save(store.load().copy(screen = TypographyPrefs.SCREEN_MONO))
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertTrue(activity.monochromeUi)
        assertEquals(Color.BLACK, MaterialColors.getColor(activity.findViewById<View>(R.id.navShelfLabel)!!, R.attr.shuhe_accent))
        assertEquals(Color.WHITE, MaterialColors.getColor(activity, R.attr.shuhe_paper, 0))
    }

    @Test
    fun startWithResumeReadingReopensTheRecordedBook() {
        val app = RuntimeEnvironment.getApplication()
        ReadingResumeStore(app).enter(42)
        val start = android.content.Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_RESUME_READING, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, start).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, next.component?.className)
        assertEquals(42L, next.getLongExtra(ReaderActivity.EXTRA_BOOK_ID, -1))
    }

    @Test
    fun bookFileOpenedWithTheAppLandsOnTheShelf() {
        freshScreensDatabase()
        val app = RuntimeEnvironment.getApplication()
        val file = SampleBooks.epub(File(app.cacheDir, "hlm.epub"))
        // As a file manager's "open with": a VIEW intent for the file, matched by the manifest's filter.
        val view = Intent(Intent.ACTION_VIEW).setClass(app, MainActivity::class.java)
            .setDataAndType(Uri.fromFile(file), "application/epub+zip")
        val activity = Robolectric.buildActivity(MainActivity::class.java, view).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.bookList)!!
        // The reader is started once the import has returned, which can be after the row shows.
        assertTrue((1..6).any { idleUntil { list.childCount == 1 && shadowOf(activity).peekNextStartedActivity() != null } })
        assertEquals("红楼梦", list.getChildAt(0).findViewById<TextView>(R.id.title)!!.text.toString())
        // A single imported book is opened in the reader.
        assertEquals(ReaderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
