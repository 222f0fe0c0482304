package com.zentano.shuhe.ui.reader

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.sync.CoReadingGroup
import com.zentano.shuhe.sync.CoReadingGroupProgress
import com.zentano.shuhe.sync.CoReadingMemberProgress
import com.zentano.shuhe.sync.CoReadingPeerHighlight
import com.zentano.shuhe.sync.CoReadingPreferences
import com.zentano.shuhe.sync.CoReadingStore
import com.zentano.shuhe.sync.NoteStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The reader's co-reading sheet shows the book's group from the local mirror and hands each control to the reader. */
@RunWith(RobolectricTestRunner::class)
class CoReadingPanelTest {
    @After
    fun tearDown() {
        ShuheDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun View.find(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    @Test
    fun panelShowsGroupProgressAndPeerHighlightsAndHandsOnEachControl() = runBlocking {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        activity.setTheme(R.style.Theme_Shuhe)
        NoteStore(activity).apply {
            endpoint = "http://127.0.0.1:9"
            saveToken("token-1")
            enabled = true
        }
        val sha = "cd".repeat(32)
        val store = CoReadingStore(ShuheDatabase.get(activity), activity)
        val group = CoReadingGroup("g1", "读书会", "u-alice", 2, 2, 0, sha, "txt")
        val peer = CoReadingPeerHighlight("g1", "7", "h-1", "u-alice", "Alice", null, null, 1, 0, 4, "green", "solid", "海上风云", null, "")
        store.applyBookGroups(sha, listOf(group), 0)
        store.replaceProgress("g1", CoReadingGroupProgress(listOf(CoReadingMemberProgress("u-alice", "Alice", null, 1, 400_000, 1, 3, null, null)), 200_000))
        store.replaceHighlights("g1", sha, listOf(peer))

        val calls = mutableListOf<Any>()
        CoReadingPanel(activity, sha, store, CoReadingPreferences(activity), object : CoReadingPanel.Callbacks {
            override fun onOverlay(enabled: Boolean) { calls += "overlay $enabled" }
            override fun onDim(dim: Boolean) { calls += "dim $dim" }
            override fun onGroup(groupUid: String, enabled: Boolean) { calls += "group $groupUid $enabled" }
            override fun onHighlight(row: CoReadingPeerHighlight) { calls += row }
            override fun onLeave(group: CoReadingGroup) { calls += group.uid }
        }).show()
        val root = ShadowDialog.getLatestDialog().window!!.decorView

        root.find("2 位成员 · 共读进度 20%")!!
        root.find("Alice · 群主  40%")!!
        root.find(activity.getString(R.string.co_reading_dim))!!.performClick()
        root.find(activity.getString(R.string.co_reading_overlay))!!.performClick()
        assertFalse(root.find(activity.getString(R.string.co_reading_dim))!!.isEnabled)
        root.find("读书会")!!.performClick()
        root.find("1 条划线")!!
        root.find("Alice：海上风云")!!.performClick()
        root.find(activity.getString(R.string.co_reading_leave))!!.performClick()
        assertEquals(listOf("dim true", "overlay false", "group g1 false", peer, "g1"), calls)
    }
}
