/*
 * Shows a book one chapter at a time in a WebView: each chapter's HTML is built for the current
 * viewport and typography, loaded under the asset loader's origin, and then driven by page-script
 * calls sent through js(). Every load increments documentId, and bridge callbacks,
 * evaluateJavascript results and coroutines compare the value they captured against it so that
 * work for an older page is dropped. The restore field holds where the next page should land and
 * is consumed in onPageReady. Selection, highlight editing, co-reading marks, typography and
 * auto-read all feed their state back into the page. Lifecycle hooks bump sessionEpoch and start,
 * flush or finish the reading session through recorder.
 */
package com.zentano.shuhe.ui.reader

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.zentano.shuhe.R
import com.zentano.shuhe.ShuheApp
import com.zentano.shuhe.data.HighlightPreferences
import com.zentano.shuhe.data.ReadingResumeStore
import com.zentano.shuhe.data.TypographyStore
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderFeedbackEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.HighlightColor
import com.zentano.shuhe.data.model.HighlightStyle
import com.zentano.shuhe.data.model.TypographyPrefs
import com.zentano.shuhe.databinding.ActivityReaderBinding
import com.zentano.shuhe.databinding.DialogAutoReadBinding
import com.zentano.shuhe.databinding.DialogHighlightEditorBinding
import com.zentano.shuhe.databinding.DialogTocBinding
import com.zentano.shuhe.databinding.DialogTypographyBinding
import com.zentano.shuhe.databinding.ViewSelectionActionsBinding
import com.zentano.shuhe.eink.DisplayProfile
import com.zentano.shuhe.eink.EinkController
import com.zentano.shuhe.engine.BookAssetLoader
import com.zentano.shuhe.engine.ReaderBridge
import com.zentano.shuhe.engine.ReaderDocument
import com.zentano.shuhe.sync.AppliedResume
import com.zentano.shuhe.sync.CoReadingPeerHighlight
import com.zentano.shuhe.sync.CoReadingPreferences
import com.zentano.shuhe.sync.CoReadingStore
import com.zentano.shuhe.sync.ReadingResume
import com.zentano.shuhe.sync.ReadingSessionRecorder
import com.zentano.shuhe.sync.ReaderWire
import com.zentano.shuhe.sync.SessionPosition
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.BookInfoDialog
import com.zentano.shuhe.ui.common.ColorSwatchRow
import com.zentano.shuhe.ui.common.StyleSwatchRow
import com.zentano.shuhe.ui.common.TransientUndoSnackbar
import com.zentano.shuhe.ui.highlight.GuangyuFeedback
import com.zentano.shuhe.ui.highlight.HighlightIndexActivity
import com.zentano.shuhe.ui.highlight.HighlightsFragment
import com.zentano.shuhe.ui.settings.TypographyActivity
import com.zentano.shuhe.ui.widget.ValueThumbDrawable
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * The reader: one chapter at a time in [ReaderWebView], built by [ReaderDocument] and driven by
 * reader/reader.js, which calls back through [ReaderBridge] (as "ShuheBridge").
 */
class ReaderActivity : DisplayActivity() {

    /** Colour and style (ids) of an editor session: the pick asked for last and the one stored last. */
    class HighlightStyleWriteState(
        var requested: Pair<String, String>,
        var persisted: Pair<String, String>,
    )

    /**
     * Holds chapterIndex, spine count, progress and highlight queries; being obtained through
     * viewModels(), it outlives configuration changes, unlike the fields below.
     */
    internal val viewModel: ReaderViewModel by viewModels()
    private lateinit var binding: ActivityReaderBinding
    private lateinit var typographyStore: TypographyStore
    /**
     * Gives the colour and style for new highlights and is handed to each editor pick so that the
     * choice can be stored.
     */
    private lateinit var pen: HighlightPreferences

    /**
     * Replaced by the stored prefs in onCreate before super.onCreate, so the reader theme overlay
     * is in place before any view is inflated.
     */
    var prefs: TypographyPrefs = TypographyPrefs.DEFAULT
    /**
     * Zero-based; onPageChanged reports it to saveProgress and the recorder as cur + 1.
     */
    var currentPage: Int = 0
    var totalPages: Int = 1
    /**
     * Character offset in the current chapter, read back from the page after each page change;
     * applyTypography and showBookInfo reuse it.
     */
    var lastOffset: Int = 0
    /**
     * Incremented in onStart and onStop; startSession captures the current value and passes it to
     * runReaderSession.
     */
    var sessionEpoch: Int = 0
    var recorder: ReadingSessionRecorder? = null
    /**
     * Set just before a move the reader asked for, passed to saveProgress on the next page change,
     * then reset to false.
     */
    var progressUserMovement: Boolean = false
    /**
     * Keyed by the UUID string that ReaderWire.toUuid builds from a highlight's uid, as read in
     * pushFeedbackBadges and onHighlightTapped.
     */
    var cloudFeedback: Map<String, ReaderFeedbackEntity> = emptyMap()
    var coReadingPanel: CoReadingPanel? = null
    var coReadingPeerDialog: Dialog? = null

    /**
     * -1 when the intent carries no book id.
     */
    private val bookId: Long get() = intent.getLongExtra(EXTRA_BOOK_ID, -1L)
    private var assetLoader: BookAssetLoader? = null
    /**
     * Incremented by every openChapter; the value is also passed into the built document and
     * compared with the one that bridge callbacks carry.
     */
    private var documentId = 0
    /**
     * False from openChapter until the page reports ready; taps, page turns, live typography
     * pushes and auto-scroll wait for it.
     */
    private var pageReady = false
    /**
     * Where onPageReady should land once the next loaded page is ready.
     */
    private var restore: Restore = Restore.Start
    /**
     * Highlight to flash once the new page's highlights are set; cleared on every openChapter that
     * passes no id.
     */
    private var flashHighlightId: Long? = null
    /**
     * The highlights last sent to the page, which pushFeedbackBadges uses to match feedback to
     * highlight ids.
     */
    private var shownHighlights: List<HighlightEntity> = emptyList()
    /**
     * The peer marks last sent to the page; a tapped peer uid is looked up here.
     */
    private var shownPeers: List<CoReadingPeerHighlight> = emptyList()
    /**
     * The running co-reading refresh, cancelled before a new one starts.
     */
    private var coReadingJob: Job? = null
    private val coReadingPrefs by lazy { CoReadingPreferences(this) }
    /**
     * The selection last reported for the current document; null when nothing is selected or the
     * page changed.
     */
    private var selection: Selection? = null
    private var selectionBar: PopupWindow? = null
    /**
     * Whether a selection existed at touch-down, so that a tap that only dismisses a selection
     * does not also turn the page.
     */
    private var selectionAtDown = false
    private val undoBar = TransientUndoSnackbar()
    /**
     * The last launched highlight style save; onEditorPick hands it to the next save as the job to
     * follow.
     */
    private var highlightSaveJob: Job? = null
    private var autoReading = false
    /**
     * The page-mode timer loop; scroll mode runs inside the page and leaves this null.
     */
    private var autoJob: Job? = null
    /**
     * Coalesces drag moves into one per animation frame; move and finish act only while the drag's
     * document is still the one shown.
     */
    private val dragDelivery = SelectionDragDelivery(
        schedule = { binding.webView.postOnAnimation(it) },
        cancel = { binding.webView.removeCallbacks(it) },
        move = { doc, x, y -> if (doc == documentId) js("Shuhe.dragSelection(${css(x)},${css(y)})") },
        finish = { doc, point ->
            if (doc == documentId) js("Shuhe.endDrag(${point?.let { "${css(it.first)},${css(it.second)}" } ?: ""})")
        },
    )

    // Bridge calls arrive on a WebView thread: each is posted to the main thread, and page callbacks
    // of an older document are dropped.
    private val bridge = ReaderBridge(
        onReady = { total, cur, doc, _ -> onPage(doc) { onPageReady(total, cur) } },
        onPageChanged = { total, cur, doc -> onPage(doc) { onPageChanged(total, cur) } },
        onHighlightTapped = { id -> runOnUiThread { onHighlightTapped(id) } },
        onInternalLink = { href -> runOnUiThread { onInternalLink(href) } },
        onSelectionChanged = { json -> runOnUiThread { onSelectionChanged(json) } },
        onAutoScrollEnd = { runOnUiThread { onAutoScrollEnd() } },
        onNearEnd = {},
        onLayoutChanged = { total, cur, doc -> onPage(doc) { onPageChanged(total, cur) } },
        onCoReadingHighlightTapped = { uid -> runOnUiThread { shownPeers.find { it.uid == uid }?.let(::showCoReadingPeer) } },
    )

    /**
     * Returns from the highlight index: RESULT_OK jumps to the chosen place, while RESULT_CHANGED
     * redraws the current chapter's highlights without moving.
     */
    private val highlightIndex = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        when (result.resultCode) {
            RESULT_OK -> if (data != null) {
                progressUserMovement = true
                // Missing extras fall back to the current chapter at offset 0, and a highlight id
                // of 0 or less means nothing is flashed.
                openChapter(
                    data.getIntExtra(EXTRA_SPINE_INDEX, viewModel.chapterIndex),
                    Restore.Offset(data.getIntExtra(EXTRA_CHAR_OFFSET, 0)),
                    data.getLongExtra(EXTRA_HIGHLIGHT_ID, -1L).takeIf { it > 0 },
                )
            }
            HighlightsFragment.RESULT_CHANGED -> lifecycleScope.launch { refreshHighlights() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        typographyStore = TypographyStore(this)
        prefs = typographyStore.load()
        // The overlay is chosen from the stored prefs and must be applied before super.onCreate
        // and inflation so that the window and views use that palette.
        theme.applyStyle(ReaderTheme.overlay(prefs), true)
        super.onCreate(savedInstanceState)
        pen = HighlightPreferences(this)
        binding = ActivityReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyImmersiveSystemBars(binding.root)
        setupWebView()
        setupChrome()
        // Opening reads the book asynchronously, so the chapter is loaded later from open().
        lifecycleScope.launch { open() }
    }

    private suspend fun open() {
        val id = bookId
        // If the book cannot be opened the activity closes rather than showing an empty reader.
        if (viewModel.open(id).isFailure) {
            finish()
            return
        }
        val book = viewModel.book ?: return
        // Records the book as open; onDestroy calls leave only when the activity is finishing.
        ReadingResumeStore(this).enter(id)
        assetLoader = viewModel.source?.resourceRoot?.let(::BookAssetLoader)
        recorder = ReadingSessionRecorder(this, book)
        // Must follow the recorder assignment, because startSession does nothing while recorder is
        // null.
        startSession()
        lifecycleScope.launch { observeFeedback() }
        refreshCoReading()
        // -1 both when there is no extra and when intent() was called without an initial spine.
        val spine = intent.getIntExtra(EXTRA_SPINE_INDEX, -1)
        val jumping = spine >= 0
        // Shared by reference with the layout listener, which receives the applied resume jump, if
        // any.
        val resumeJump = Ref.ObjectRef<AppliedResume?>()
        // A position from another device is offered only on a normal open, never when the caller
        // asked for a specific place.
        if (!jumping) {
            resumeJump.element = offerResume(id)
            // After the resume is applied, stored progress changes, so the view model rereads it
            // before chapterIndex is passed on below.
            if (resumeJump.element != null) viewModel.reloadProgress()
        }
        // The first chapter is opened only after layout, because openChapter builds the page from
        // the WebView's width and height.
        val listener = ReaderActivityLayoutListener(
            this,
            if (jumping) spine else viewModel.chapterIndex,
            jumping,
            intent.getIntExtra(EXTRA_CHAR_OFFSET, 0),
            viewModel.consumePendingOffset(),
            intent.getLongExtra(EXTRA_HIGHLIGHT_ID, -1L),
            resumeJump,
        )
        binding.webView.addOnLayoutChangeListener(listener)
        binding.webView.requestLayout()
    }

    /** A position read on another device, offered before the book opens; the applied jump or null. */
    private suspend fun offerResume(id: Long): AppliedResume? {
        // Any failure while looking for a remote position counts as having nothing to offer.
        val candidate = runCatching { ReadingResume.beforeOpen(this, id, viewModel::positionPpm) }.getOrNull()
            ?: return null
        val device = candidate.deviceName ?: getString(R.string.reader_resume_device_fallback)
        // Suspends until one of the three dialog listeners resumes cont with the reader's answer.
        val accepted = suspendCancellableCoroutine { cont ->
            val dialog = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.reader_resume_confirm)
                .setMessage(
                    getString(
                        R.string.reader_resume_confirm_message,
                        getString(R.string.reader_resume_other_device, device),
                        percentText(viewModel.percentAt(candidate.spine, candidate.offset)),
                        percentText(viewModel.percentAt(viewModel.chapterIndex, 0)),
                    ),
                )
                .setPositiveButton(R.string.reader_resume_accept, ConfirmResumeConfirmListener(cont))
                .setNegativeButton(R.string.reader_resume_keep_local, ConfirmResumeDeclineListener(cont))
                .setOnCancelListener(ConfirmResumeCancelListener(cont))
                .show()
            // If the opening coroutine is cancelled, the dialog goes away with it.
            cont.invokeOnCancellation { dialog.dismiss() }
        }
        if (!accepted) return null
        // Applying may fail; the method then returns null, as it does for a declined offer.
        return runCatching { ReadingResume.apply(this, candidate) }.getOrNull()
    }

    /**
     * Offers to undo a remote resume that was applied; the action runs undoResume in the lifecycle
     * scope.
     */
    internal fun showResumeUndo(jump: AppliedResume) {
        Snackbar.make(binding.root, R.string.reader_resume_undo, Snackbar.LENGTH_LONG)
            .setAction(R.string.highlight_undo) { lifecycleScope.launch { undoResume(jump) } }
            .show()
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun setupWebView() {
        val web = binding.webView
        web.settings.apply {
            javaScriptEnabled = true
            // With file and content access off, the page can reach book files only through
            // shouldInterceptRequest.
            allowFileAccess = false
            allowContentAccess = false
            // Book resources come from BookAssetLoader; nothing else is fetched.
            blockNetworkLoads = true
            // Fixed at 100 so that text size comes only from the reader's own font size pref.
            textZoom = 100
        }
        web.setBackgroundColor(MaterialColors.getColor(binding.root, R.attr.shuhe_paper))
        // Exposed under the BRIDGE name; onDestroy removes it before destroying the view.
        web.addJavascriptInterface(bridge, BRIDGE)
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader?.assetLoader?.shouldInterceptRequest(request.url)

            // Links are handled by reader.js through onInternalLink; the page never navigates.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
        }
        // The floating selection bar replaces the system menu.
        web.onSelectionActionMode = { _, menu -> menu.clear(); true }
        val taps = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // Returns false so that the WebView still receives the whole gesture for selection
                // and scrolling.
                selectionAtDown = selection != null
                return false
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // The tap turns a page only when ReaderInput decides the up is a page gesture,
                // given whether a selection existed at down and exists now.
                if (!ReaderInput.handlesUpAsPageGesture(false, selectionAtDown, selection != null)) return false
                onTap(e.x, e.y)
                return false
            }
        })
        // Every event feeds both the tap detector and the handle drag; returning false leaves the
        // WebView's own handling intact.
        web.setOnTouchListener { _, e ->
            taps.onTouchEvent(e)
            dragSelectionHandle(e)
            false
        }
    }

    /** A drag that starts at the end of the selection moves that end (coalesced per frame). */
    private fun dragSelectionHandle(e: MotionEvent) {
        // Selection coordinates are CSS pixels, so screen positions are compared after scaling by
        // density.
        val density = resources.displayMetrics.density
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val s = selection ?: return
                // 24 dp catch radius: at density 2 a selection end at x1 = 100 lies at 200 px, and
                // a down within 48 px of it in both axes begins the drag.
                val near = 24 * density
                if (kotlin.math.abs(e.x - s.x1 * density) < near && kotlin.math.abs(e.y - s.y1 * density) < near) {
                    dragDelivery.begin(documentId)
                }
            }
            // Positions go out in CSS pixels; dragDelivery sends them only for a drag that has
            // begun.
            MotionEvent.ACTION_MOVE -> dragDelivery.update(e.x / density, e.y / density)
            // A non-negative document means a drag began at the last down; the up point is sent as
            // the drag's end.
            MotionEvent.ACTION_UP -> if (dragDelivery.document >= 0) dragDelivery.end(e.x / density to e.y / density)
            // A cancelled gesture ends the drag without a final point.
            MotionEvent.ACTION_CANCEL -> dragDelivery.end()
        }
    }

    private fun onTap(x: Float, y: Float) {
        val width = binding.webView.width
        // A zero width would make the tap zone fraction meaningless, and before ready there is no
        // page to turn.
        if (width <= 0 || !pageReady) return
        val density = resources.displayMetrics.density
        // The page reports what lies under the tap first, so links and highlights can take the tap
        // instead of a page turn.
        binding.webView.evaluateJavascript("Shuhe.hitTest(${css(x / density)},${css(y / density)})") { hit ->
            if (ReaderInput.hitDisablesPageTurn(hit)) return@evaluateJavascript
            // The zone comes from the fraction of the width: a tap at x = 540 on a 1080 px wide
            // view passes 0.5.
            when (ReaderInput.tapZone(x / width)) {
                ReaderInput.TapZone.PREV -> turnPage(ReaderInput.TURN_PREV)
                ReaderInput.TapZone.NEXT -> turnPage(ReaderInput.TURN_NEXT)
                ReaderInput.TapZone.MIDDLE -> setChromeVisible(!binding.bottomBar.isVisible)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys that ReaderInput does not map to a turn go to the default handling.
        val turn = ReaderInput.pageTurn(keyCode)
        if (turn == ReaderInput.TURN_NONE) return super.onKeyDown(keyCode, event)
        turnPage(turn)
        return true
    }

    /** Turns a page; at a chapter's edge opens the next chapter at its start or the previous at its last page. */
    private fun turnPage(direction: Int) {
        if (!pageReady) return
        progressUserMovement = true
        // The script reports whether it moved within the chapter; evaluateJavascript gives back
        // the JSON text, hence the comparison with "true".
        binding.webView.evaluateJavascript(if (direction > 0) "Shuhe.next()" else "Shuhe.prev()") { moved ->
            if (moved == "true") {
                recorder?.onPageTurn()
                return@evaluateJavascript
            }
            // At a chapter edge the turn moves to the neighbouring chapter: forward opens its
            // start, back opens its last page.
            val next = viewModel.chapterIndex + direction
            if (next in 0 until viewModel.spineCount) {
                openChapter(next, if (direction > 0) Restore.Start else Restore.LastPage)
            } else {
                // Past the first or last chapter nothing opens, so the movement flag is cleared
                // and auto-read stops.
                progressUserMovement = false
                if (autoReading) stopAutoRead()
            }
        }
    }

    private fun setupChrome() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnBookInfo.setOnClickListener { showBookInfo() }
        binding.btnPrevChapter.setOnClickListener { stepChapter(-1) }
        binding.btnNextChapter.setOnClickListener { stepChapter(1) }
        binding.btnToc.setOnClickListener { showToc() }
        binding.btnHighlights.setOnClickListener {
            highlightIndex.launch(HighlightIndexActivity.intent(this, bookId))
        }
        binding.btnTypography.setOnClickListener { showTypography() }
        binding.btnCoReading.setOnClickListener { lifecycleScope.launch { showCoReading() } }
        binding.autoFooter.setOnClickListener { showAutoRead() }
        binding.seekProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                // The seek bar counts thousandths: progress 375 locates 0.375 of the book and
                // shows 37.5%.
                val (chapter, _) = viewModel.locateByPercent(progress / 1000f)
                binding.txtProgressPreview.text = listOfNotNull(
                    viewModel.chapterTitle(chapter),
                    getString(R.string.reader_percent, progress / 10f),
                ).joinToString("\n")
                binding.txtProgressPreview.isVisible = true
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            // The chapter opens only when the thumb is released; while dragging only the preview
            // changes.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                binding.txtProgressPreview.isVisible = false
                val (chapter, offset) = viewModel.locateByPercent(seekBar.progress / 1000f)
                progressUserMovement = true
                openChapter(chapter, Restore.Offset(offset))
            }
        })
    }

    private fun setChromeVisible(visible: Boolean) {
        binding.topBar.isVisible = visible
        binding.bottomBar.isVisible = visible
        binding.bottomBarDivider.isVisible = visible
        // The progress preview is hidden with the chrome so that it never stays on the page alone.
        if (!visible) binding.txtProgressPreview.isVisible = false
    }

    private fun stepChapter(direction: Int) {
        val next = viewModel.chapterIndex + direction
        // Does nothing at the first or last chapter.
        if (next !in 0 until viewModel.spineCount) return
        progressUserMovement = true
        openChapter(next, Restore.Start)
    }

    internal fun openChapter(index: Int, restore: Restore, highlightId: Long? = null) {
        val count = viewModel.spineCount
        // A book without spine items has nothing to open.
        if (count == 0) return
        // Out-of-range indexes are clamped: index 12 in a 10-chapter book opens chapter 9.
        val chapter = index.coerceIn(0, count - 1)
        // The recorder hears only real chapter changes, not reloads of the same chapter.
        if (chapter != viewModel.chapterIndex) recorder?.onChapterChange(chapter)
        viewModel.chapterIndex = chapter
        this.restore = restore
        flashHighlightId = highlightId
        pageReady = false
        // Incrementing first makes every callback and coroutine still holding the old value drop
        // its result.
        documentId += 1
        val doc = documentId
        // A selection belongs to the page being replaced, so it and its bar are cleared.
        clearSelectionState()
        binding.loading.isVisible = true
        binding.txtChapter.text = viewModel.chapterTitle(chapter).orEmpty()
        lifecycleScope.launch {
            // Reading the chapter suspends; a newer openChapter may run meanwhile, hence the check
            // that follows.
            val document = viewModel.chapterDocument(chapter)
            if (doc != documentId) return@launch
            val density = resources.displayMetrics.density
            // The page is built for the viewport in CSS pixels, so it depends on the WebView
            // already having a size.
            val html = ReaderDocument.build(
                this@ReaderActivity,
                document.html,
                (binding.webView.width / density).toInt(),
                (binding.webView.height / density).toInt(),
                prefs,
                DisplayProfile.isColorPanel(prefs.screen),
                document.toc,
                themeBackground(),
                doc,
            )
            // The base URL lets the chapter's relative resource paths resolve under the loader's
            // origin.
            binding.webView.loadDataWithBaseURL(baseUrl(chapter), html, "text/html", "utf-8", null)
        }
    }

    /** The chapter's folder under the asset loader's origin, with a trailing slash and encoded segments. */
    private fun baseUrl(chapter: Int): String {
        // Example: a base path "/OEBPS/My Text/" becomes ORIGIN + "OEBPS/My%20Text/"; an empty
        // path gives the bare origin.
        val base = viewModel.chapterBasePath(chapter).trim('/')
        if (base.isEmpty()) return BookAssetLoader.ORIGIN
        return BookAssetLoader.ORIGIN + base.split('/').joinToString("/") { Uri.encode(it) } + "/"
    }

    private fun onPage(doc: Int, block: () -> Unit) {
        // Runs the block on the main thread only if doc is still the current document when it gets
        // there.
        runOnUiThread { if (doc == documentId) block() }
    }

    private fun onPageReady(total: Int, cur: Int) {
        pageReady = true
        binding.loading.isVisible = false
        flashEink()
        // Only Start records the position at once; the other cases first ask the page to jump.
        when (val r = restore) {
            is Restore.Offset -> js("Shuhe.goToOffset(${r.value})")
            is Restore.Anchor -> js("Shuhe.goToAnchor(${JSONObject.quote(r.value)})")
            Restore.LastPage -> js("Shuhe.goToLastPage()")
            Restore.Start -> onPageChanged(total, cur)
        }
        // Captured now because the launched refresh finishes later, after another openChapter
        // could have changed the field.
        val flash = flashHighlightId
        lifecycleScope.launch {
            refreshHighlights()
            if (flash != null) js("Shuhe.flashHighlight($flash)")
        }
        pushCoReading()
        // Scroll-mode auto-read is started per page, since startAutoRead defers it until the page
        // is ready.
        if (autoReading && prefs.turn == TypographyPrefs.TURN_SCROLL) startAutoScroll()
    }

    private fun onPageChanged(total: Int, cur: Int) {
        totalPages = total
        currentPage = cur
        val doc = documentId
        // The offset comes from the page, and the callback drops it if another chapter has been
        // opened meanwhile.
        binding.webView.evaluateJavascript("Shuhe.currentOffset()") { value ->
            if (doc != documentId) return@evaluateJavascript
            // A result that is not an integer keeps the previous offset.
            lastOffset = value?.toIntOrNull() ?: lastOffset
            val chapter = viewModel.chapterIndex
            viewModel.saveProgress(chapter, lastOffset, progressUserMovement, cur + 1, total)
            // The flag applies to one saved position only.
            progressUserMovement = false
            recorder?.onPosition(SessionPosition(chapter = chapter, offset = lastOffset, page = cur + 1, totalPages = total))
            val percent = viewModel.percentAt(chapter, lastOffset)
            // Stored in thousandths: a fraction of 0.4213 moves the bar to 421.
            binding.seekProgress.progress = (percent * 1000).toInt()
            updateFooter()
        }
    }

    private fun onInternalLink(href: String) {
        // Links that do not resolve to a spine item are ignored.
        val link = viewModel.resolveHref(href, viewModel.chapterIndex) ?: return
        progressUserMovement = true
        openChapter(link.spineIndex, link.anchor?.let { Restore.Anchor(it) } ?: Restore.Start)
    }

    private fun showToc() {
        val dialog = ReaderTheme.dialog(this, prefs, R.style.Theme_Shuhe_DialogFull)
        val toc = DialogTocBinding.inflate(LayoutInflater.from(dialog.context))
        toc.txtTitle.text = viewModel.title
        toc.txtCount.text = getString(R.string.toc_chapter_count, viewModel.spineCount)
        toc.list.layoutManager = LinearLayoutManager(dialog.context)
        var reversed = false
        // Rebuilds the adapter in the current order, scrolls it to the current chapter and updates
        // the sort label.
        fun bind() {
            val entries = if (reversed) viewModel.toc.reversed() else viewModel.toc
            val adapter = TocAdapter(entries, viewModel.chapterIndex) { entry ->
                dialog.dismiss()
                progressUserMovement = true
                openChapter(entry.spineIndex, entry.anchor?.let { Restore.Anchor(it) } ?: Restore.Start)
            }
            toc.list.adapter = adapter
            adapter.scrollToCurrent(toc.list)
            toc.txtReverse.setText(if (reversed) R.string.toc_sort_desc else R.string.toc_sort_asc)
        }
        bind()
        toc.btnReverse.setOnClickListener { reversed = !reversed; bind() }
        toc.tocScrim.setOnClickListener { dialog.dismiss() }
        toc.btnBookInfo.setOnClickListener { dialog.dismiss(); showBookInfo() }
        dialog.setContentView(toc.root)
        dialog.show()
        // Set after show so the full-screen size applies to the created window.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun showBookInfo() {
        val book = viewModel.book ?: return
        BookInfoDialog.show(this, book, viewModel.percentAt(viewModel.chapterIndex, lastOffset)) {
            viewModel.updateBookInfo(it)
        }
    }

    // ---- selection and highlights ----

    private fun onSelectionChanged(json: String) {
        // Malformed JSON or a missing required field clears the selection, as a stale document
        // does.
        val s = runCatching { parseSelection(JSONObject(json)) }.getOrNull()
        if (s == null || s.documentId != documentId) {
            clearSelectionState()
            return
        }
        selection = s
        // While a handle is being dragged the bar is hidden; it returns with the next report after
        // the drag.
        if (s.dragging) hideSelectionBar() else showSelectionBar(s)
    }

    /**
     * documentId, start and end are required (getInt throws when they are missing); the other
     * fields default to false, 0 or empty.
     */
    private fun parseSelection(o: JSONObject) = Selection(
        documentId = o.getInt("documentId"),
        sessionId = o.optInt("sessionId"),
        start = o.getInt("start"),
        end = o.getInt("end"),
        text = o.optString("text"),
        canSelectPrev = o.optBoolean("canSelectPrev"),
        canSelectNext = o.optBoolean("canSelectNext"),
        dragging = o.optBoolean("dragging"),
        x0 = o.optDouble("x0", 0.0).toFloat(),
        y0 = o.optDouble("y0", 0.0).toFloat(),
        x1 = o.optDouble("x1", 0.0).toFloat(),
        y1 = o.optDouble("y1", 0.0).toFloat(),
    )

    private fun showSelectionBar(s: Selection) {
        // Only one bar is shown at a time, so any previous popup is dismissed first.
        hideSelectionBar()
        val bar = ViewSelectionActionsBinding.inflate(layoutInflater)
        bar.btnSelectionPrev.isEnabled = s.canSelectPrev
        bar.btnSelectionNext.isEnabled = s.canSelectNext
        bar.btnSelectionPrev.setOnClickListener { js("Shuhe.extendSelection(-1)") }
        bar.btnSelectionNext.setOnClickListener { js("Shuhe.extendSelection(1)") }
        bar.btnSelectionCopy.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(viewModel.title, s.text))
            // The window.Shuhe guard keeps the call from throwing if the script object is not
            // there.
            js("window.Shuhe && Shuhe.clearSelection()")
        }
        bar.btnSelectionHighlight.setOnClickListener { addHighlight(s) }
        val popup = PopupWindow(bar.root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val density = resources.displayMetrics.density
        // Places the bar 56 dp above the selection's top: at density 2 with y0 = 100 that is 200 -
        // 112 = 88 px, and it never goes above 0.
        val y = (s.y0 * density).toInt() - (56 * density).toInt()
        popup.showAtLocation(binding.root, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, y.coerceAtLeast(0))
        selectionBar = popup
    }

    private fun hideSelectionBar() {
        selectionBar?.dismiss()
        selectionBar = null
    }

    private fun clearSelectionState() {
        // Also resets any drag in progress so that no queued drag frame reaches the page.
        selection = null
        dragDelivery.reset()
        hideSelectionBar()
    }

    private fun addHighlight(s: Selection) {
        val color = pen.color
        // Previews the mark in the pen's fill colour at once; the runner then stores the
        // highlight.
        js("Shuhe.preview(${s.start},${s.end},${JSONObject.quote(cssColor(color.fill))})")
        lifecycleScope.launch { HighlightAddRunner(this@ReaderActivity, s, color, pen.style, pen).run() }
    }

    /** (chapter, start, end) of a selection of the page now shown; null when empty or stale. */
    internal fun localRange(s: Selection): Triple<Int, Int, Int>? {
        // The stored selection decides staleness: a session id different from the passed
        // selection's means the reader has selected again since.
        val current = selection ?: return null
        // A document other than the one shown, another session, or an empty or reversed range
        // gives null.
        if (s.documentId != documentId || current.sessionId != s.sessionId || s.end <= s.start) return null
        return Triple(viewModel.chapterIndex, s.start, s.end)
    }

    suspend fun refreshHighlights() {
        val chapter = viewModel.chapterIndex
        val doc = documentId
        // The query suspends, so the document is checked again before its result is used.
        val list = viewModel.highlightsFor(chapter)
        if (doc != documentId) return
        shownHighlights = list
        // Ids are stored after passing through fromId, so the page receives whatever those lookups
        // return for unknown values.
        val marks = JSONArray()
        list.forEach { h ->
            val color = HighlightColor.fromId(h.color)
            marks.put(
                JSONObject()
                    .put("id", h.id)
                    .put("start", h.startOffset)
                    .put("end", h.endOffset)
                    .put("color", color.id)
                    .put("style", HighlightStyle.fromId(h.style).id)
                    .put("line", cssColor(color.line))
                    .put("fill", cssColor(color.fill)),
            )
        }
        js("Shuhe.setHighlights($marks)")
        // Badges depend on shownHighlights, so they are pushed after the list is replaced.
        pushFeedbackBadges()
    }

    fun pushFeedbackBadges() {
        val badges = JSONObject()
        // Only highlights whose feedback has content get a badge, keyed by highlight id, with the
        // item count as text.
        shownHighlights.forEach { h ->
            val feedback = cloudFeedback[ReaderWire.toUuid(h.uid)]
            if (feedback != null && GuangyuFeedback.hasContent(feedback)) {
                badges.put(h.id.toString(), GuangyuFeedback.itemCount(feedback).toString())
            }
        }
        js("window.Shuhe && Shuhe.setBadges($badges)")
    }

    fun offerHighlightUndo(message: String) {
        // No undo bar is shown unless the activity is at least started.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // Nothing is offered when the view model holds no undo token.
        val token = viewModel.lastHighlightUndo ?: return
        undoBar.show(binding.root, message) { lifecycleScope.launch { applyHighlightUndo(token) } }
    }

    private fun onHighlightTapped(id: Long) {
        lifecycleScope.launch {
            val target = viewModel.findHighlight(id) ?: return@launch
            val feedback = cloudFeedback[ReaderWire.toUuid(target.uid)]
            // Feedback is shown first when it has content, with a way into the editor; otherwise
            // the editor opens directly.
            if (GuangyuFeedback.hasContent(feedback)) {
                GuangyuFeedback.show(this@ReaderActivity, target, feedback, onEdit = { showHighlightEditor(target) })
            } else {
                showHighlightEditor(target)
            }
        }
    }

    /** The highlight editor: every colour or style pick is saved at once (HighlightSaveRunner). */
    private fun showHighlightEditor(target: HighlightEntity) {
        val dialog = ReaderTheme.dialog(this, prefs, R.style.Theme_Shuhe_Dialog_Editor)
        val editor = DialogHighlightEditorBinding.inflate(LayoutInflater.from(dialog.context))
        val stored = HighlightColor.fromId(target.color).id to HighlightStyle.fromId(target.style).id
        // Requested and persisted both start as the stored pair, before any pick.
        val state = HighlightStyleWriteState(stored, stored)
        // Shared with every pick and save of this dialog; while it is true, row changes are not
        // treated as new picks.
        val restoringChoice = Ref.BooleanRef()
        // The rows need a callback before the pick object exists, and the pick needs the rows, so
        // the callbacks call through this variable.
        var pick: () -> Any? = {}
        val colorRow = ColorSwatchRow(dialog.context, HighlightColor.fromId(target.color)) { pick() }
        val styleRow = StyleSwatchRow(dialog.context, HighlightStyle.fromId(target.style)) { pick() }
        // From here on, each colour or style change in either row runs onEditorPick.
        pick = HighlightEditorPick(colorRow, styleRow, target, state, this, restoringChoice, pen)
        editor.slotColor.addView(colorRow.view)
        editor.slotStyle.addView(styleRow.view)
        // The delete action borrows the cancel button's padding and minimum height so that it
        // lines up in the action row.
        val delete = TextView(dialog.context).apply {
            setText(R.string.highlight_remove)
            setTextColor(MaterialColors.getColor(editor.root, R.attr.shuhe_danger))
            setPadding(editor.btnCancel.paddingLeft, 0, editor.btnCancel.paddingRight, 0)
            gravity = Gravity.CENTER
            minHeight = editor.btnCancel.minHeight
            setOnClickListener {
                dialog.dismiss()
                // A failed delete is dropped here without a message.
                lifecycleScope.launch { runCatching { HighlightDeleteRunner(this@ReaderActivity, target).run() } }
            }
        }
        editor.rowActions.addView(delete, 0)
        // Apply only closes, because every pick has already started its own save.
        editor.btnApply.setOnClickListener { dialog.dismiss() }
        editor.btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(editor.root)
        dialog.show()
    }

    // ---- co-reading ----

    private fun coReadingStore() = CoReadingStore(ShuheDatabase.get(this), this)

    private suspend fun showCoReading() {
        // Co-reading needs the book's content hash; without a book nothing is shown.
        val sha = viewModel.book?.contentHash ?: return
        // Only one panel is kept: an open one is dismissed before the new one replaces it.
        coReadingPanel?.dismiss()
        CoReadingPanel(this, sha, coReadingStore(), coReadingPrefs, CoReadingDialogCallbacks(coReadingPrefs, this))
            .also { coReadingPanel = it }
            .show()
    }

    /** The enabled groups' peer highlights of this chapter to reader.js (none while the overlay is off). */
    fun pushCoReading() {
        val sha = viewModel.book?.contentHash ?: return
        val chapter = viewModel.chapterIndex
        val doc = documentId
        lifecycleScope.launch {
            // With the overlay off the page receives an empty list, which clears any peer marks.
            val rows = if (coReadingPrefs.overlayEnabled) coReadingStore().overlay(sha, chapter, coReadingPrefs.disabledGroups) else emptyList()
            // The lookup suspends, so rows for a page that was already replaced are dropped.
            if (doc != documentId) return@launch
            shownPeers = rows
            val marks = JSONArray()
            rows.forEach { p ->
                marks.put(
                    JSONObject()
                        .put("uid", p.uid)
                        .put("start", p.start)
                        .put("end", p.end)
                        .put("color", cssColor(HighlightColor.fromId(p.color).line))
                        .put("style", p.style),
                )
            }
            // The dimmed flag is passed along with the marks to the page.
            js("window.Shuhe && Shuhe.setPeerHighlights($marks, ${coReadingPrefs.dimmed})")
        }
    }

    fun showCoReadingPeer(row: CoReadingPeerHighlight) {
        // Only one peer detail dialog is open at a time.
        coReadingPeerDialog?.dismiss()
        coReadingPeerDialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.co_reading_peer_detail, row.authorName))
            .setMessage(listOfNotNull(row.text, row.annotation).joinToString("\n\n"))
            .setPositiveButton(R.string.co_reading_close, null)
            .show()
    }

    fun confirmLeaveCoReading(groupUid: String, name: String) {
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.co_reading_leave_confirm, name))
            .setPositiveButton(R.string.confirm) { _, _ -> lifecycleScope.launch { leaveCoReading(groupUid) } }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Refreshes the book's co-reading mirror, redraws the peer marks, and refreshes again when the mirror's lease runs out. */
    fun refreshCoReading() {
        val sha = viewModel.book?.contentHash ?: return
        // A new refresh replaces a pending one, including its wait for the lease.
        coReadingJob?.cancel()
        coReadingJob = lifecycleScope.launch {
            CoReadingFetch(this@ReaderActivity, sha).run()
            pushCoReading()
            // No lease time known means no follow-up refresh is scheduled.
            val remaining = coReadingStore().remainingForBook(sha) ?: return@launch
            // Uses elapsedRealtime, which keeps counting across sleep and is not moved by
            // wall-clock changes.
            CoReadingRefreshDelay(remaining, SystemClock.elapsedRealtime(), this@ReaderActivity).run()
        }
    }

    // ---- typography ----

    private fun showTypography() {
        val dialog = ReaderTheme.dialog(this, prefs, R.style.Theme_Shuhe_SheetDialog)
        val sheet = DialogTypographyBinding.inflate(LayoutInflater.from(dialog.context))
        // Shared with the font-size listener so that slider and buttons build on the same latest
        // prefs.
        val p = Ref.ObjectRef<TypographyPrefs>().apply { element = prefs }
        val context = sheet.root.context
        val thumb = ValueThumbDrawable(
            resources.displayMetrics.density,
            MaterialColors.getColor(sheet.root, R.attr.shuhe_accent),
            MaterialColors.getColor(sheet.root, R.attr.shuhe_paper),
            MaterialColors.getColor(sheet.root, R.attr.shuhe_control_line),
            12f,
        )
        sheet.seekFontSize.thumb = thumb
        // The slider runs from 0 and is offset by FONT_SIZE_MIN: with a range of 12 to 32 it has
        // max 20, and size 18 sits at 6.
        sheet.seekFontSize.max = TypographyPrefs.FONT_SIZE_MAX - TypographyPrefs.FONT_SIZE_MIN
        sheet.seekFontSize.setOnSeekBarChangeListener(TypographySeekListener(thumb, p, this))
        sheet.seekFontSize.progress = prefs.fontSize - TypographyPrefs.FONT_SIZE_MIN
        thumb.value = prefs.fontSize.toString()
        // Each control changes a copy of the shared prefs, saves and applies it, then redraws the
        // sheet's selection state.
        fun update(change: (TypographyPrefs) -> TypographyPrefs) {
            p.element = change(p.element)
            applyTypography(p.element)
            renderTypography(sheet, p.element)
        }
        // Index i of LINE_PRESETS belongs to the i-th of the compact, normal and loose chips.
        LINE_PRESETS.forEachIndexed { i, value ->
            listOf(sheet.chipLineCompact, sheet.chipLineNormal, sheet.chipLineLoose)[i]
                .setOnClickListener { update { it.copy(lineHeight = value) } }
        }
        TypographyPrefs.THEME_IDS.forEach { id ->
            val label = TextView(context).apply {
                setText(THEME_LABELS.getValue(id))
                gravity = Gravity.CENTER
                minHeight = (48 * resources.displayMetrics.density).toInt()
                tag = id
                setBackgroundColor(
                    MaterialColors.getColor(ReaderTheme.context(this@ReaderActivity, TypographyPrefs(theme = id), R.style.Theme_Shuhe), R.attr.shuhe_paper, 0),
                )
                // Choosing a theme also turns eye mode off, because eye mode overrides the theme
                // selection in renderTypography.
                setOnClickListener { update { it.copy(theme = id, eye = false) } }
            }
            sheet.themeRow.addView(label, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        sheet.btnEye.setOnClickListener { update { it.copy(eye = !it.eye) } }
        sheet.chipTurnPage.setOnClickListener { update { it.copy(turn = TypographyPrefs.TURN_PAGE) } }
        sheet.chipTurnScroll.setOnClickListener { update { it.copy(turn = TypographyPrefs.TURN_SCROLL) } }
        sheet.btnAutoRead.setOnClickListener { dialog.dismiss(); showAutoRead() }
        sheet.btnTypographyDetails.setOnClickListener {
            dialog.dismiss()
            startActivity(TypographyActivity.intent(this))
        }
        // A tap outside the sheet closes the dialog.
        sheet.sheetRoot.setOnClickListener { dialog.dismiss() }
        // The empty listener takes clicks on the sheet so that they do not reach the root and
        // close it.
        sheet.sheet.setOnClickListener { }
        renderTypography(sheet, prefs)
        dialog.setContentView(sheet.root)
        dialog.show()
    }

    private fun renderTypography(sheet: DialogTypographyBinding, p: TypographyPrefs) {
        // Checks the preset closest to the current line height: 1.8 is 0.4, 0.15 and 0.2 away from
        // the three presets, so the normal chip is checked.
        val nearest = LINE_PRESETS.indices.minByOrNull { kotlin.math.abs(LINE_PRESETS[it] - p.lineHeight) }
        listOf(sheet.chipLineCompact, sheet.chipLineNormal, sheet.chipLineLoose).forEachIndexed { i, chip -> chip.isChecked = i == nearest }
        sheet.chipTurnPage.isChecked = p.turn != TypographyPrefs.TURN_SCROLL
        sheet.chipTurnScroll.isChecked = p.turn == TypographyPrefs.TURN_SCROLL
        sheet.btnEye.isSelected = p.eye
        sheet.labelAutoRead.setText(if (autoReading) R.string.reader_auto_stop else R.string.reader_auto_start)
        for (i in 0 until sheet.themeRow.childCount) {
            val child = sheet.themeRow.getChildAt(i)
            // A theme label shows as chosen only while eye mode is off; the others are dimmed to
            // 0.6 alpha.
            child.isSelected = child.tag == p.theme && !p.eye
            child.alpha = if (child.isSelected) 1f else 0.6f
        }
    }

    /** Saves [p] and applies it to the page, keeping the reading position. */
    fun applyTypography(p: TypographyPrefs) {
        val old = prefs
        prefs = p
        // Saved even before the page is ready, so the next built page uses it.
        typographyStore.save(p)
        if (!pageReady) return
        // Palette changes need a rebuilt page, because the background is written into the
        // document.
        if (old.theme != p.theme || old.eye != p.eye || old.screen != p.screen) {
            // The page background is written into the document, so a new palette rebuilds it.
            theme.applyStyle(ReaderTheme.overlay(p), true)
            binding.webView.setBackgroundColor(MaterialColors.getColor(binding.root.context, R.attr.shuhe_paper, 0))
            // Reopens the same chapter at the last known offset so the reader keeps their place.
            openChapter(viewModel.chapterIndex, Restore.Offset(lastOffset))
        } else {
            // Other changes go to the live page without reloading it.
            js("Shuhe.applyPrefs(${ReaderDocument.prefsJson(p, DisplayProfile.isColorPanel(p.screen))})")
        }
        if (autoReading && old.turn != p.turn) {
            // A switch of turn mode restarts auto-read when allowed; otherwise it stops.
            if (autoReadAllowed()) startAutoRead() else stopAutoRead()
        }
    }

    override fun onResume() {
        super.onResume()
        // TypographyActivity writes the store; a changed screen kind needs the chrome rebuilt.
        val stored = typographyStore.load()
        // Returns early when the stored prefs equal the ones in use.
        if (stored == prefs) return
        if (stored.screen != prefs.screen) {
            // A changed screen kind rebuilds the whole activity, and onCreate then reads the
            // stored prefs again.
            recreate()
            return
        }
        applyTypography(stored)
    }

    // ---- auto-read ----

    private fun showAutoRead() {
        // Refused with a message on e-ink in scroll mode.
        if (!autoReadAllowed()) {
            toast(R.string.reader_auto_blocked_eink)
            return
        }
        val dialog = ReaderTheme.dialog(this, prefs, R.style.Theme_Shuhe_SheetDialog)
        val sheet = DialogAutoReadBinding.inflate(LayoutInflater.from(dialog.context))
        fun render() {
            sheet.txtAutoSpeedValue.text = getString(R.string.reader_auto_speed_value, prefs.autoReadSpeed.toInt())
            sheet.txtAutoSpeedHint.text = if (prefs.turn == TypographyPrefs.TURN_SCROLL) {
                getString(R.string.reader_auto_speed_hint)
            } else {
                getString(R.string.reader_auto_interval, prefs.autoReadSeconds)
            }
        }
        // The slider runs from 0; the speed is AUTO_SPEED_MIN plus progress.
        sheet.seekAutoSpeed.max = (TypographyPrefs.AUTO_SPEED_MAX - TypographyPrefs.AUTO_SPEED_MIN).toInt()
        sheet.seekAutoSpeed.progress = (prefs.autoReadSpeed - TypographyPrefs.AUTO_SPEED_MIN).toInt()
        sheet.seekAutoSpeed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                prefs = prefs.copy(autoReadSpeed = TypographyPrefs.AUTO_SPEED_MIN + progress)
                typographyStore.save(prefs)
                render()
                // Each speed change restarts auto-read so that the new value applies at once.
                startAutoRead()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        sheet.btnAutoOff.setOnClickListener { stopAutoRead(); dialog.dismiss() }
        sheet.sheetRoot.setOnClickListener { dialog.dismiss() }
        render()
        dialog.setContentView(sheet.root)
        dialog.show()
        // Opening the sheet starts auto-read as well.
        startAutoRead()
    }

    /** Scrolling auto-read is refused on e-ink panels (their refresh cannot follow it); page timing is not. */
    private fun autoReadAllowed(): Boolean =
        !(monochromeUi && prefs.turn == TypographyPrefs.TURN_SCROLL)

    private fun startAutoRead() {
        // Cancels any timer and any page scroll first, so that a restart never runs two at once.
        autoJob?.cancel()
        js("window.Shuhe && Shuhe.stopAutoScroll()")
        autoReading = true
        setChromeVisible(false)
        if (prefs.turn == TypographyPrefs.TURN_SCROLL) {
            // Before the page is ready this only sets the flag, and onPageReady starts the scroll.
            if (pageReady) startAutoScroll()
        } else {
            autoJob = lifecycleScope.launch {
                while (isActive) {
                    // Each wait is reread from prefs: 8 seconds gives 8000 ms, and a changed
                    // interval applies to the next wait.
                    delay((prefs.autoReadSeconds * 1000).toLong())
                    turnPage(ReaderInput.TURN_NEXT)
                }
            }
        }
        updateFooter()
    }

    private fun startAutoScroll() {
        val pageHeight = binding.webView.height / resources.displayMetrics.density
        // Passes one page height per autoReadSeconds: an 800 CSS px page at 10 seconds gives
        // "80.0".
        js("Shuhe.startAutoScroll(${css(pageHeight / prefs.autoReadSeconds)})")
    }

    private fun stopAutoRead() {
        autoReading = false
        autoJob?.cancel()
        autoJob = null
        js("window.Shuhe && Shuhe.stopAutoScroll()")
        updateFooter()
    }

    private fun onAutoScrollEnd() {
        // A scroll end after auto-read was stopped is ignored.
        if (!autoReading) return
        val next = viewModel.chapterIndex + 1
        // The last chapter's end stops auto-read instead of opening anything.
        if (next >= viewModel.spineCount) {
            stopAutoRead()
            return
        }
        progressUserMovement = true
        openChapter(next, Restore.Start)
    }

    private fun updateFooter() {
        // The footer shows only during auto-read.
        binding.autoFooter.isVisible = autoReading
        if (!autoReading) return
        binding.txtFooter.text = getString(
            R.string.reader_auto_running,
            if (prefs.turn == TypographyPrefs.TURN_SCROLL) {
                // Scroll mode shows the page counter, one-based; page mode shows the interval
                // instead.
                getString(R.string.reader_page_of, currentPage + 1, totalPages)
            } else {
                getString(R.string.reader_auto_seconds, prefs.autoReadSeconds)
            },
        )
    }

    // ---- e-ink, sessions, lifecycle ----

    fun applyEinkDefaults() {
        // Monochrome displays get the quality mode, others the fast one.
        EinkController.applyDefaultMode(binding.webView, if (monochromeUi) EinkController.Mode.QUALITY else EinkController.Mode.FAST)
    }

    /** On e-ink a new page is drawn behind a blank paper flash with a full refresh, which clears the last one's ghosting. */
    private fun flashEink() {
        // Only monochrome displays get the flash.
        if (!monochromeUi) return
        binding.flashOverlay.isVisible = true
        // Hidden on the next frame, followed by a full refresh of the whole window.
        binding.flashOverlay.post {
            binding.flashOverlay.isVisible = false
            EinkController.refresh(binding.root, EinkController.Mode.FULL)
        }
    }

    private fun startSession() {
        // Does nothing until open() has made the recorder.
        val r = recorder ?: return
        val epoch = sessionEpoch
        lifecycleScope.launch { runReaderSession(epoch, r) }
    }

    override fun onStart() {
        super.onStart()
        sessionEpoch += 1
        startSession()
        if (autoReading) startAutoRead()
    }

    override fun onPause() {
        super.onPause()
        // Flushes on every pause in the activity's scope, while the reader stays open.
        recorder?.let { r -> lifecycleScope.launch { flushSession(r) } }
    }

    override fun onStop() {
        sessionEpoch += 1
        // Finishing runs in the application scope, so it is not cancelled when the activity's
        // lifecycle scope ends.
        recorder?.let { r -> ShuheApp.appScope.launch { finishSession(r) } }
        // Only the timer is cancelled, and autoReading stays set, so onStart restarts auto-read.
        autoJob?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        hideSelectionBar()
        undoBar.dismiss()
        // The bridge is removed before the WebView is destroyed.
        binding.webView.removeJavascriptInterface(BRIDGE)
        binding.webView.destroy()
        // Only a finishing activity leaves the book; a recreated one stays entered.
        if (isFinishing) ReadingResumeStore(this).leave(bookId)
        super.onDestroy()
    }

    fun js(script: String) {
        // May be called from any thread; scripts reach the WebView on the main thread and never
        // after destruction.
        runOnUiThread { if (!isDestroyed) binding.webView.evaluateJavascript(script, null) }
    }

    fun toast(@StringRes id: Int) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show()
    }

    private fun themeBackground(): String =
        "#%06x".format(MaterialColors.getColor(ReaderTheme.context(this, prefs, R.style.Theme_Shuhe), R.attr.shuhe_paper, 0) and 0xffffff)

    /**
     * A fraction of 0.375 is formatted as 37.5 by the reader_percent string.
     */
    private fun percentText(fraction: Float): String = getString(R.string.reader_percent, fraction * 100f)

    companion object {
        const val EXTRA_BOOK_ID = "book_id"
        const val EXTRA_SPINE_INDEX = "spine_index"
        const val EXTRA_CHAR_OFFSET = "char_offset"
        const val EXTRA_HIGHLIGHT_ID = "highlight_id"
        const val BRIDGE = "ShuheBridge"
        // Line heights of the compact, normal and loose chips, in that order.
        private val LINE_PRESETS = listOf(1.4f, 1.65f, 2.0f)
        private val THEME_LABELS = mapOf(
            TypographyPrefs.THEME_PAPER to R.string.theme_paper,
            TypographyPrefs.THEME_SEPIA to R.string.theme_sepia,
            TypographyPrefs.THEME_HEMU to R.string.theme_hemu,
            TypographyPrefs.THEME_NIGHT to R.string.theme_night,
        )

        // The -1 defaults read as "not given": open() treats a negative spine as no jump, and a
        // highlight id of 0 or less is not flashed.
        fun intent(
            context: Context,
            bookId: Long,
            initialSpine: Int = -1,
            initialCharOffset: Int = -1,
            initialHighlightId: Long = -1,
        ): Intent = Intent(context, ReaderActivity::class.java)
            .putExtra(EXTRA_BOOK_ID, bookId)
            .putExtra(EXTRA_SPINE_INDEX, initialSpine)
            .putExtra(EXTRA_CHAR_OFFSET, initialCharOffset)
            .putExtra(EXTRA_HIGHLIGHT_ID, initialHighlightId)

        /** The editor's pick: unless the rows are being rolled back, save the new choice after the previous save. */
        @JvmStatic
        fun onEditorPick(
            colorRow: ColorSwatchRow,
            styleRow: StyleSwatchRow,
            target: HighlightEntity,
            state: HighlightStyleWriteState,
            activity: ReaderActivity,
            restoringChoice: Ref.BooleanRef,
            pen: HighlightPreferences,
        ): Any? {
            // Row changes made while a choice is being rolled back are not new picks.
            if (restoringChoice.element) return null
            val requested = colorRow.picked.id to styleRow.picked.id
            // Recorded before the save is launched so that any save can see the newest request.
            state.requested = requested
            // The previous save is passed to the new one so that saves run in pick order.
            val previous = activity.highlightSaveJob
            activity.highlightSaveJob = activity.lifecycleScope.launch {
                HighlightSaveRunner(
                    previous, activity, target, colorRow.picked, styleRow.picked, state, requested,
                    restoringChoice, colorRow, styleRow, pen,
                ).run()
            }
            return null
        }

        // One decimal in Locale.ROOT keeps a dot as the separator in script text: 12.345 gives
        // "12.3".
        private fun css(v: Float): String = "%.1f".format(Locale.ROOT, v)

        /** ARGB int to a CSS colour, alpha kept: 0x4DF2C94C gives "rgba(242,201,76,0.302)". */
        private fun cssColor(argb: Int): String = "rgba(%d,%d,%d,%.3f)".format(
            Locale.ROOT,
            (argb shr 16) and 0xff, (argb shr 8) and 0xff, argb and 0xff, ((argb ushr 24) and 0xff) / 255f,
        )
    }
}
