package com.zentano.shuhe.ui.reader

import android.app.Activity
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.format.BookImporter
import com.zentano.shuhe.sync.ApacheDav
import com.zentano.shuhe.sync.Device
import com.zentano.shuhe.sync.SyncScheduler
import com.zentano.shuhe.sync.SyncStore
import android.content.ClipboardManager
import android.content.Context
import android.view.MotionEvent
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderFeedbackEntity
import com.zentano.shuhe.data.db.ReaderIdentityEntity
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.ReaderTargets
import com.zentano.shuhe.sync.ReaderWire
import org.robolectric.shadows.ShadowToast
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.zentano.shuhe.R
import com.zentano.shuhe.data.TypographyStore
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.model.HighlightColor
import com.zentano.shuhe.data.model.TypographyPrefs
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.engine.BookAssetLoader
import com.zentano.shuhe.engine.ReaderBridge
import com.zentano.shuhe.format.SampleBooks
import com.zentano.shuhe.ui.highlight.HighlightIndexActivity
import com.zentano.shuhe.ui.settings.ReadingLogActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/**
 * Reader jobs under Robolectric: its WebView runs no script, so the test plays reader.js — it calls
 * ReaderBridge as the page would and answers the scripts the activity evaluates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReaderActivityTest.RecordingWebView::class])
class ReaderActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Records every evaluated script with its callback (ShadowWebView keeps only the last). */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script to callback
            super.evaluateJavascript(script, callback)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val db get() = ShuheDatabase.get(app)
    private lateinit var controller: ActivityController<ReaderActivity>
    private val activity get() = controller.get()
    private val web get() = Shadow.extract<RecordingWebView>(activity.findViewById<WebView>(R.id.webView)!!)
    private val bridge get() = web.getJavascriptInterface(ReaderActivity.BRIDGE) as ReaderBridge

    private fun book(): Long = runBlocking {
        val file = SampleBooks.epub(tmp.newFile("b.epub"))
        db.bookDao().insert(
            BookEntity(title = "红楼梦", author = null, format = "epub", filePath = file.path, coverPath = null,
                charCount = 0, chapterCount = 0, addedAt = 1, lastOpenedAt = 0, contentHash = "h1"),
        )
    }

    private fun until(what: String, cond: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun open(bookId: Long, spine: Int = -1, offset: Int = -1): ReaderActivity {
        lastDoc = 0
        controller = Robolectric.buildActivity(ReaderActivity::class.java, ReaderActivity.intent(app, bookId, spine, offset)).setup()
        return activity
    }

    /** Waits for the page of chapter [chapter] and plays reader.js's onReady for it; returns its documentId. */
    private var lastDoc = 0

    private fun loadedDoc() = web.lastLoadDataWithBaseURL?.data?.let { Regex("documentId:(\\d+)").find(it) }?.groupValues?.get(1)?.toInt() ?: 0

    private fun ready(chapter: Int, total: Int = 3): Int {
        // Each chapter load is a new document; wait for the one after the last played.
        until("chapter $chapter") { activity.viewModel.chapterIndex == chapter && loadedDoc() > lastDoc }
        val doc = loadedDoc()
        lastDoc = doc
        web.scripts.clear()
        bridge.onReady("$total,0,$doc,0")
        return doc
    }

    private fun script(prefix: String): Pair<String, ValueCallback<String>?> {
        until(prefix) { web.scripts.any { it.first.startsWith(prefix) } }
        return web.scripts.last { it.first.startsWith(prefix) }
    }

    /** Answers the activity's Shuhe.currentOffset() query as reader.js would. */
    private fun answerOffset(offset: Int) = script("Shuhe.currentOffset()").second!!.onReceiveValue("$offset")

    /** Plays reader.js moving document [doc] to its second page, which starts at [offset]. */
    private fun pageTo(doc: Int, offset: Int) {
        web.scripts.clear()
        bridge.onPageChanged("3,1,$doc")
        answerOffset(offset)
    }

    private fun press(key: Int) = activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))

    /** [root] and every view under it. */
    private fun tree(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

    /** Plays reader.js reporting a selection of [start, end) of document [doc]; returns the selection bar then shown. */
    private fun select(doc: Int, start: Int, end: Int, dragging: Boolean = false): View {
        bridge.onSelectionChanged(
            """{"documentId":$doc,"sessionId":0,"start":$start,"end":$end,"text":"甄士隐梦","canSelectPrev":false,"canSelectNext":true,"dragging":$dragging,"x0":10,"y0":200,"x1":80,"y1":220}""",
        )
        return shadowOf(app).latestPopupWindow.contentView
    }

    private fun savedProgress(bookId: Long) = runBlocking { db.progressDao().find(bookId) }

    @Test
    fun openPagesAndReopenRestoresThePosition() {
        val id = book()
        open(id)
        val doc = ready(0)
        val base = web.lastLoadDataWithBaseURL.baseUrl
        assertEquals(BookAssetLoader.ORIGIN + "OEBPS/", base)
        answerOffset(0)
        // A page turn by the user moves the saved position.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        script("Shuhe.next()").second!!.onReceiveValue("true")
        pageTo(doc, 7)
        until("saved progress") { savedProgress(id)?.charOffset == 7 }
        controller.pause().stop().destroy()

        open(id)
        ready(0)
        assertEquals("Shuhe.goToOffset(7)", script("Shuhe.goToOffset").first)
    }

    @Test
    fun backEndsTheReadingSessionWithItsDuration() {
        val id = book()
        fun sessions() = runBlocking { db.readingSessionDao().all() }
        val earlier = sessions().size
        open(id)
        ready(0)
        until("session started") { sessions().size > earlier }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        // Back: a finishing activity is paused, stopped and destroyed in one go.
        activity.finish()
        controller.pause().stop().destroy()
        until("session ended") { sessions().first().endedAt > 0 }
        assertTrue(sessions().first().durationMs >= 5 * 60_000L)
        // The reading log lists it, newest first, with its duration rather than as ongoing.
        val log = Robolectric.buildActivity(ReadingLogActivity::class.java, ReadingLogActivity.intent(app)).setup().get()
        val list = log.findViewById<RecyclerView>(R.id.list)!!
        until("log") { list.adapter?.itemCount == earlier + 1 }
        assertEquals("5 分钟", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.duration)!!.text.toString())
    }

    @Test
    fun keysTurnAcrossChapterEdges() {
        val id = book()
        open(id)
        ready(0)
        press(KeyEvent.KEYCODE_PAGE_DOWN)
        // At the chapter's last page next() answers false: the next chapter opens at its start.
        script("Shuhe.next()").second!!.onReceiveValue("false")
        ready(1)
        press(KeyEvent.KEYCODE_PAGE_UP)
        script("Shuhe.prev()").second!!.onReceiveValue("false")
        ready(0)
        script("Shuhe.goToLastPage()")
    }

    @Test
    fun tocEntryOpensItsChapterAtItsAnchor() {
        val id = book()
        open(id, spine = 1, offset = 0)
        ready(1)
        activity.findViewById<View>(R.id.btnToc)!!.performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.list)!!
        list.measure(0, 0)
        list.layout(0, 0, 600, 1200)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ready(0)
        assertEquals("Shuhe.goToAnchor(\"s1\")", script("Shuhe.goToAnchor").first)
    }

    @Test
    fun internalLinkOpensTheLinkedChapter() {
        val id = book()
        open(id)
        ready(0)
        bridge.onInternalLink("C++.xhtml")
        ready(1)
        assertTrue(activity.findViewById<android.widget.TextView>(R.id.txtChapter)!!.text.isNotEmpty())
    }

    @Test
    fun selectionBecomesAHighlightThatIsEditedDeletedAndUndone() {
        val id = book()
        open(id)
        val doc = ready(0)
        select(doc, 3, 7).findViewById<View>(R.id.btnSelectionHighlight)!!.performClick()
        fun rows() = runBlocking { db.highlightDao().forBook(id) }
        until("highlight saved") { rows().isNotEmpty() }
        val saved = rows().single()
        assertEquals(listOf(0, 3, 7), listOf(saved.spineIndex, saved.startOffset, saved.endOffset))
        // It is drawn: the marks sent to reader.js carry its id and range.
        until("marks drawn") { web.scripts.any { it.first.startsWith("Shuhe.setHighlights") && it.first.contains("\"id\":${saved.id},\"start\":3,\"end\":7") } }

        // A tap on its mark opens the editor; a colour pick is saved at once.
        bridge.onHighlightTapped("${saved.id}")
        until("editor") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.slotColor) != null }
        val editor = ShadowDialog.getLatestDialog()
        val swatches = tree(editor.findViewById<View>(R.id.slotColor)!!).filter { it.id == R.id.swatch }
        (swatches[1].parent as View).performClick()
        until("colour saved") { rows().single().color == HighlightColor.entries[1].id }

        // Delete (the first action of the row), then undo from the snackbar.
        editor.findViewById<ViewGroup>(R.id.rowActions)!!.getChildAt(0).performClick()
        until("deleted") { rows().isEmpty() }
        // The colour's "saved" bar (its token already superseded) stays up until the delete's own offer replaces it.
        val removed = activity.getString(R.string.highlight_removed)
        until("undo offered") { activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == removed }
        web.scripts.clear()
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        until("undone") { rows().size == 1 }
        script("Shuhe.setHighlights([{\"id\":${saved.id},")
    }

    @Test
    fun typographyChangesKeepThePosition() {
        val id = book()
        open(id)
        val doc = ready(0)
        answerOffset(0)
        pageTo(doc, 5)
        activity.findViewById<View>(R.id.btnTypography)!!.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val size = sheet.findViewById<SeekBar>(R.id.seekFontSize)!!
        shadowOf(size).onSeekBarChangeListener.onProgressChanged(size, 18, true)
        // Size is applied by reader.js in place (it keeps the page-start offset).
        assertTrue(script("Shuhe.applyPrefs(").first.contains("\"fontSize\":30"))
        assertEquals(30, TypographyStore(app).load().fontSize)
        // A new palette rebuilds the page and restores the same offset.
        val night = tree(sheet.findViewById<View>(R.id.themeRow)!!).first { it.tag == TypographyPrefs.THEME_NIGHT }
        night.performClick()
        ready(0)
        assertEquals("Shuhe.goToOffset(5)", script("Shuhe.goToOffset").first)
    }

    @Test
    fun autoReadTurnsPagesOnATimer() {
        val id = book()
        open(id)
        ready(0)
        activity.findViewById<View>(R.id.btnTypography)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAutoRead)!!.performClick()
        assertTrue(activity.findViewById<View>(R.id.autoFooter)!!.isShown)
        fun turnsAfterItsInterval() {
            web.scripts.clear()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((TypographyPrefs.DEFAULT.autoReadSeconds * 1000).toLong() + 100))
            script("Shuhe.next()").second!!.onReceiveValue("true")
        }
        turnsAfterItsInterval()
        // Back from another screen, the timer runs on.
        controller.pause().stop().restart().start().resume()
        turnsAfterItsInterval()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAutoOff)!!.performClick()
        assertTrue(!activity.findViewById<View>(R.id.autoFooter)!!.isShown)
    }

    @Test
    fun seekPreviewsTheChapterAndJumpsThere() {
        val id = book()
        open(id)
        ready(0)
        val seek = activity.findViewById<SeekBar>(R.id.seekProgress)!!
        seek.progress = 900
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 900, true)
        val preview = activity.findViewById<TextView>(R.id.txtProgressPreview)!!
        assertEquals(listOf(activity.viewModel.chapterTitle(1), "90.0%").joinToString("\n"), preview.text.toString())
        assertTrue(preview.isShown)
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertTrue(!preview.isShown)
        // 90% of the book's characters lies in the second chapter, this far into it.
        val source = activity.viewModel.source!!
        val offset = (0.9f * source.totalCharCount).toInt() - source.charCountBefore(1)
        ready(1)
        assertEquals("Shuhe.goToOffset($offset)", script("Shuhe.goToOffset").first)
    }

    @Test
    fun bookInfoShowsTheBookAndSavesAnEdit() {
        val id = book()
        open(id)
        ready(0)
        activity.findViewById<View>(R.id.btnBookInfo)!!.performClick()
        val info = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val message = info.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith("书名：红楼梦\n格式："))
        info.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        until("editor") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bookTitleInput) != null }
        val editor = ShadowDialog.getLatestDialog()
        editor.findViewById<TextView>(R.id.bookTitleInput)!!.text = "石头记"
        editor.findViewById<TextView>(R.id.bookAuthorInput)!!.text = "曹雪芹"
        val save = activity.getString(R.string.book_info_save)
        tree(editor.window!!.decorView).first { it is TextView && it.text == save }.performClick()
        until("saved") { runBlocking { db.bookDao().findById(id) }?.let { it.title == "石头记" && it.author == "曹雪芹" } == true }
        until("reader's book updated") { activity.viewModel.book?.title == "石头记" }
    }

    @Test
    fun monoScreenDrawsAMonoPageBehindAFullRefreshFlash() {
        TypographyStore(app).save(TypographyPrefs.DEFAULT.copy(screen = TypographyPrefs.SCREEN_MONO))
        open(book())
        ready(0)
        assertTrue(activity.monochromeUi)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("data-display=\"mono\""))
        // The paper overlay covers the new page until the full refresh is asked for.
        val flash = activity.findViewById<View>(R.id.flashOverlay)!!
        assertTrue(flash.isShown)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!flash.isShown)
    }

    @Test
    fun highlightListResultJumpsToTheHighlight() {
        val id = book()
        open(id)
        ready(0)
        activity.findViewById<View>(R.id.btnHighlights)!!.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(HighlightIndexActivity::class.java.name, started.intent.component!!.className)
        val picked = Intent().putExtra("spine_index", 1).putExtra("char_offset", 4).putExtra("highlight_id", 9L)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked)
        ready(1)
        assertEquals("Shuhe.goToOffset(4)", script("Shuhe.goToOffset").first)
        script("Shuhe.flashHighlight(9)")
    }

    @Test
    fun selectionBarExtendsCopiesAndFollowsAHandleDrag() {
        open(book())
        val doc = ready(0)
        var bar = select(doc, 3, 7)
        assertTrue(!bar.findViewById<View>(R.id.btnSelectionPrev)!!.isEnabled)
        bar.findViewById<View>(R.id.btnSelectionNext)!!.apply { assertTrue(isEnabled) }.performClick()
        script("Shuhe.extendSelection(1)")
        // A drag from the end handle: reader.js reports "dragging" (the bar hides), moves reach it once per frame.
        val web = activity.findViewById<WebView>(R.id.webView)!!
        val d = activity.resources.displayMetrics.density
        fun touch(action: Int, x: Float) = web.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * d, 220 * d, 0))
        touch(MotionEvent.ACTION_DOWN, 80f)
        select(doc, 3, 8, dragging = true)
        assertTrue(!shadowOf(app).latestPopupWindow.isShowing)
        this.web.scripts.clear()
        touch(MotionEvent.ACTION_MOVE, 90f)
        touch(MotionEvent.ACTION_MOVE, 100f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertEquals(listOf("Shuhe.dragSelection(100.0,220.0)"), this.web.scripts.map { it.first }.filter { it.startsWith("Shuhe.drag") })
        touch(MotionEvent.ACTION_UP, 104f)
        script("Shuhe.endDrag(104.0,220.0)")
        bar = select(doc, 3, 9)
        bar.findViewById<View>(R.id.btnSelectionCopy)!!.performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("甄士隐梦", clip.getItemAt(0).text.toString())
        script("window.Shuhe && Shuhe.clearSelection()")
    }

    @Test
    fun overlappingHighlightIsRejected() {
        val id = book()
        open(id)
        val doc = ready(0)
        runBlocking {
            db.highlightDao().insert(HighlightEntity(bookId = id, spineIndex = 0, startOffset = 3, endOffset = 7, color = "yellow",
                text = "甄士隐梦", note = null, chapterTitle = null, createdAt = 1))
        }
        select(doc, 5, 9).findViewById<View>(R.id.btnSelectionHighlight)!!.performClick()
        until("rejected") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.highlight_overlap) }
        script("window.Shuhe && Shuhe.clearPreview()")
        assertEquals(1, runBlocking { db.highlightDao().forBook(id) }.size)
    }

    @Test
    fun guangyuFeedbackBadgesTheMarkOfItsHighlight() {
        // The notes account's feedback on a highlight of the book, stored as ReaderFeedbackSync stores it.
        NoteStore(app).apply { endpoint = "http://127.0.0.1:9"; saveToken("tok") }
        val target = ReaderTargets.configured(app)!!
        val id = book()
        val h = runBlocking {
            val row = HighlightEntity(bookId = id, spineIndex = 0, startOffset = 3, endOffset = 7, color = "yellow",
                text = "甄士隐梦", note = null, chapterTitle = null, createdAt = 1)
            db.readerSyncDao().putIdentity(ReaderIdentityEntity(target.endpoint, target.fingerprint, "acct", 1))
            db.readerSyncDao().putFeedback(ReaderFeedbackEntity(target.accountKey("acct"), ReaderWire.toUuid(row.uid), "h1", "n1",
                true, 1, 0, "v1", "[]", 1))
            db.highlightDao().insert(row)
        }
        open(id)
        ready(0)
        // One insight and the favourite: two items on the mark's badge.
        script("window.Shuhe && Shuhe.setBadges({\"$h\":\"2\"})")
    }

    @Test
    fun scrollingAutoReadIsRefusedOnEink() {
        TypographyStore(app).save(TypographyPrefs.DEFAULT.copy(screen = TypographyPrefs.SCREEN_MONO, turn = TypographyPrefs.TURN_SCROLL))
        open(book())
        ready(0)
        activity.findViewById<View>(R.id.btnTypography)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAutoRead)!!.performClick()
        assertEquals(activity.getString(R.string.reader_auto_blocked_eink), ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.findViewById<View>(R.id.autoFooter)!!.isShown)
    }

    @Test
    fun positionFromAnotherDeviceIsOfferedBeforeOpeningAndUndone(): Unit = ApacheDav().use { server ->
        // A fresh database and WorkManager for the sync, as WebDavSyncTest sets them up.
        ShuheDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(app, Configuration.Builder().build())
        val b = Device(app, "b")
        fun sync(c: Context) = runBlocking {
            SyncStore(c).apply { source = "custom"; url = server.url; username = server.user; savePassword(server.password); enabled = true }
            assertTrue(SyncScheduler.runManual(c).ok)
        }
        val file = SampleBooks.epub(tmp.newFile("b.epub"))
        val id = runBlocking { BookImporter.importStream(app, "b.epub", BookFormat.EPUB) { file.inputStream() } }
        sync(app)
        // Device b reads on to chapter 1, offset 4; this device learns it by its next sync.
        b.run {
            sync(b)
            b.db.progressDao().put(ProgressEntity(b.db.bookDao().allIncludingDeleted().single().id, 1, 4, 0.9f, System.currentTimeMillis(), 1, "local:test:${NoteStore(b).deviceUid()}"))
            sync(b)
        }
        sync(app)
        open(id)
        until("offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.startsWith(SyncStore(b).deviceName))
        offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ready(1)
        assertEquals("Shuhe.goToOffset(4)", script("Shuhe.goToOffset").first)
        // The jump is offered back: undo returns to this device's own (start) position.
        val bar = activity.window.decorView
        until("undo offered") { bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == activity.getString(R.string.reader_resume_undo) }
        bar.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        ready(0)
    }
}

