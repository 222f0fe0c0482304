package com.zentano.shuhe.ui.library

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.format.SampleBooks
import com.zentano.shuhe.ui.idleUntil
import com.zentano.shuhe.ui.main.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The shelf grid's cards: real or generated cover, progress, and taps in selection mode. */
@RunWith(RobolectricTestRunner::class)
class BookAdapterTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun book(id: Long, title: String, cover: File?) = BookEntity(
        id = id, title = title, author = "曹雪芹", format = "epub", filePath = "/none", coverPath = cover?.path,
        charCount = 100, chapterCount = 2, addedAt = 1, lastOpenedAt = 0,
    )

    @Test
    fun cardsShowCoverOrGeneratedCoverWithProgressAndTapsSelectInSelectionMode() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cover = tmp.newFile("cover.jpg").apply { writeBytes(SampleBooks.jpeg) }
        val opened = mutableListOf<Long>()
        val toggled = mutableListOf<Long>()
        val adapter = BookAdapter(activity.lifecycleScope, 200, { opened += it.book.id }, { toggled += it.book.id })
        val list = RecyclerView(activity).apply {
            layoutManager = GridLayoutManager(activity, 2)
            this.adapter = adapter
        }
        activity.findViewById<FrameLayout>(R.id.tabContainer)!!.addView(list)
        adapter.submitList(listOf(LibraryItem(book(1, "红楼梦", cover), 0.376f, false), LibraryItem(book(2, "西游记", null), 0f, false)))
        assertTrue(idleUntil { list.childCount == 2 && list.getChildAt(0).findViewById<View>(R.id.coverPlaceholder)!!.visibility == View.GONE })

        val withCover = list.getChildAt(0)
        assertNotNull(withCover.findViewById<android.widget.ImageView>(R.id.cover)!!.drawable)
        assertEquals("已读 37%", withCover.findViewById<TextView>(R.id.meta)!!.text.toString())
        val generated = list.getChildAt(1)
        assertEquals(View.VISIBLE, generated.findViewById<View>(R.id.coverPlaceholder)!!.visibility)
        assertEquals("西游记", generated.findViewById<TextView>(R.id.coverTitle)!!.text.toString())
        assertEquals("未读", generated.findViewById<TextView>(R.id.meta)!!.text.toString())

        generated.performClick()
        assertEquals(listOf(2L), opened)
        adapter.selectionMode = true
        assertTrue(idleUntil { list.getChildAt(1).findViewById<View>(R.id.checkBadge)!!.visibility == View.VISIBLE })
        list.getChildAt(1).performClick()
        assertEquals(listOf(2L), toggled)
        assertFalse(opened.size > 1)
    }
}
