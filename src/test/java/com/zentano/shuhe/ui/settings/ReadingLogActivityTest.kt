/*
 * Checks that the reading log screen lists recent sessions from the reading-session table and
 * totals their time. The test seeds a fresh database with two finished sessions and one unfinished
 * session of an untitled book, then opens the screen. It checks the summary time, the session
 * count and the first two rows, then saves a screenshot.
 */
package com.zentano.shuhe.ui.settings

import androidx.recyclerview.widget.RecyclerView
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.ReadingSessionEntity
import com.zentano.shuhe.ui.freshScreensDatabase
import com.zentano.shuhe.ui.idleUntil
import com.zentano.shuhe.ui.saveScreenshot
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ReadingLogActivityTest {

    /**
     * Builds a session row with every counter fixed. endedAt is startedAt plus durationMs when
     * ended, and 0 otherwise. For example, 60 * 60_000 ms is one hour, so the first row ends
     * 3,600,000 ms after it starts.
     */
    private fun session(title: String?, startedAt: Long, durationMs: Long, ended: Boolean = true) = ReadingSessionEntity(
        bookHash = "h", bookTitle = title, startedAt = startedAt, endedAt = if (ended) startedAt + durationMs else 0L,
        durationMs = durationMs, pagesTurned = 12, chaptersVisited = 2, highlightsAdded = 1, startChapter = 0, endChapter = 1,
    )

    @Test
    fun readingLogListsRecentSessionsWithTotalTime() {
        val dao = freshScreensDatabase().readingSessionDao()
        runBlocking {
            dao.insert(session("红楼梦", 1_700_000_000_000, 60 * 60_000L))
            dao.insert(session("西游记", 1_700_100_000_000, 30 * 60_000L))
            // This session is unfinished, untitled and has zero length. The screen still lists it,
            // so the list has three rows, but the summary below counts only two sessions.
            dao.insert(session(null, 1_700_200_000_000, 0L, ended = false))
        }
        val activity = Robolectric.buildActivity(
            ReadingLogActivity::class.java,
            ReadingLogActivity.intent(RuntimeEnvironment.getApplication()),
        ).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)!!
        // The list fills asynchronously, so the test polls until all three rows are bound before
        // it reads any row or total.
        assertTrue(idleUntil { list.adapter?.itemCount == 3 })
        // Sixty plus thirty minutes from the two finished sessions gives one hour thirty.
        assertEquals("1 小时 30 分钟", activity.findViewById<TextView>(R.id.txtSummary)!!.text.toString())
        assertEquals(activity.getString(R.string.reading_log_sessions, 2), activity.findViewById<TextView>(R.id.txtSessions)!!.text.toString())
        // Newest first: the unfinished session of an unknown book, then 30 and 60 minutes.
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(activity.getString(R.string.reading_log_unknown_book), first.findViewById<TextView>(R.id.title)!!.text.toString())
        assertEquals(activity.getString(R.string.reading_log_ongoing), first.findViewById<TextView>(R.id.duration)!!.text.toString())
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("30 分钟", second.findViewById<TextView>(R.id.duration)!!.text.toString())
        saveScreenshot(activity, "reading_log")
    }
}
