/*
 * Settings and status screen for two sync channels: library sync over WebDAV, whose server is
 * either derived from the note endpoint or entered by hand, and upload of reading records to the
 * note service. Form text is copied from SyncStore and NoteStore into the views, and written back
 * by commitFields and commitNoteFields on tab switches, pause, state saving and before each manual
 * run. The busy flag gates every manual action, and setting it re-renders the screen. While the
 * screen is started, status comes from SyncStatusProjection flows; renderStatuses merges that with
 * this screen's own feedback strings and stored errors, then reloads the sync-history buttons off
 * the main thread. Conflict handling for each channel is a chain of dialogs that calls
 * ReaderSyncEngine or DavEngine, then refreshes. Results of async work are dropped when the
 * target, token or WebDAV fingerprint changed while it ran.
 */
package com.zentano.shuhe.ui.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Bundle
import android.text.method.KeyListener
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.databinding.ActivitySyncBinding
import com.zentano.shuhe.sync.CoReadingScheduler
import com.zentano.shuhe.sync.DavEngine
import com.zentano.shuhe.sync.DavSource
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.ReaderMerge
import com.zentano.shuhe.sync.ReaderSyncEngine
import com.zentano.shuhe.sync.ReaderSyncScheduler
import com.zentano.shuhe.sync.ReaderTargets
import com.zentano.shuhe.sync.SyncDiagnostics
import com.zentano.shuhe.sync.SyncEngine
import com.zentano.shuhe.sync.SyncOptions
import com.zentano.shuhe.sync.SyncScheduler
import com.zentano.shuhe.sync.SyncStatusProjection
import com.zentano.shuhe.sync.SyncStatusProjection.Action as SyncAction
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.sync.WebDavClient
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.showWithShuheButtons
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 同步设置与状态页。
 */
class SyncActivity : DisplayActivity() {
    private lateinit var binding: ActivitySyncBinding
    /**
     * Library (WebDAV) settings store, created in onCreate; as a lateinit it throws if read before
     * that.
     */
    internal lateinit var store: SyncStore
    /**
     * The URL field's own key listener, captured before any source switch can null it, so
     * renderSourceFields can give editing back when the custom source is chosen again.
     */
    private var customUrlKeyListener: KeyListener? = null
    private lateinit var noteStore: NoteStore
    /**
     * True while a test, sync, upload or conflict action started here is running. The setter
     * disables both source buttons, closes any open history dialog when work starts, and
     * recomputes buttons and status. The binding check lets it be assigned before views exist
     * without touching them.
     */
    internal var busy = false
        set(value) {
            field = value
            if (::binding.isInitialized) {
                binding.sourceNote.isEnabled = !value
                binding.sourceCustom.isEnabled = !value
                if (value) {
                    diagnosticsDialog?.dismiss()
                    diagnosticsScope = null
                }
                updateActionAvailability()
                renderStatuses()
            }
        }
    /**
     * True while the four WebDAV fields differ from what SyncStore holds; the library channel then
     * shows no stored status.
     */
    private var davCredentialsEdited = false
    /**
     * True while the token field differs from the stored token; it hides the note channel's status
     * and, for the note source, the library channel's status too.
     */
    private var noteCredentialsEdited = false
    /**
     * Messages produced by this screen's own actions; feedbackFor prefers them over stored errors,
     * and renderSyncStatus clears them when the projected state of their channel changes while the
     * screen is not busy.
     */
    private var davFeedback = ""
    private var noteFeedback = ""
    /**
     * Identity issue text loaded by refreshNoteIssues, used only when noteStore.lastError is
     * blank.
     */
    private var noteIssueDetail = ""
    /**
     * Either SERVICE_LIBRARY or SERVICE_NOTE; it picks the visible panel, the readiness rules and
     * what the sync button does.
     */
    private var activeService = SERVICE_NOTE
    /**
     * The service that owns the current busy run, so only that channel's status switches to the
     * running layout.
     */
    private var runningService: String? = null
    /**
     * WebDAV fingerprint and enabled flag as of onCreate or the last onPause; onPause compares
     * against them to decide whether a full sync is needed.
     */
    private var initialWebDavFingerprint = ""
    private var initialWebDavEnabled = false
    /**
     * Open history dialog, a counter that marks the newest history load, and the channel and scope
     * key the open dialog shows (true means the note channel).
     */
    private var diagnosticsDialog: AlertDialog? = null
    private var diagnosticsRequest = 0L
    private var diagnosticsScope: Pair<Boolean, String?>? = null
    /**
     * Latest projection snapshot. It is set to null when credentials, token or source change, so
     * an old status is not shown until the next emission.
     */
    private var syncStatus: SyncStatusProjection.Snapshot? = null
    /**
     * Both preference files named "note" and "webdav", opened the first time this is read;
     * onCreate registers the listener on each and onDestroy unregisters it.
     */
    private val diagnosticsPreferences by lazy { listOf("note", "webdav").map { getSharedPreferences(it, MODE_PRIVATE) } }
    /**
     * Any change in either file closes the history dialog and reloads the history buttons. The
     * work is posted to the UI thread and skipped once the screen is destroyed or before views
     * exist.
     */
    private val diagnosticsPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        runOnUiThread {
            if (::binding.isInitialized && !isDestroyed) {
                diagnosticsDialog?.dismiss()
                diagnosticsScope = null
                renderDiagnostics()
            }
        }
    }
    /**
     * Unregisters before the activity goes away, so later preference writes no longer reach a dead
     * screen.
     */
    override fun onDestroy() {
        diagnosticsPreferences.forEach { it.unregisterOnSharedPreferenceChangeListener(diagnosticsPreferenceListener) }
        diagnosticsDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Order matters: the stores must exist before loadIntoUi reads them, and the change listeners
     * are attached after loadIntoUi, so filling in text and checked states does not trigger
     * commits or saveOptions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySyncBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyImmersiveSystemBars(binding.root, true)

        store = SyncStore(this)
        noteStore = NoteStore(this)
        // Captured before loadIntoUi, because renderSourceFields inside it clears the listener
        // when the note source is active.
        customUrlKeyListener = binding.editUrl.keyListener
        // A null key listener makes the note endpoint field read-only.
        binding.editNoteUrl.keyListener = null
        // The baseline for onPause: it is compared with the fingerprint at pause time.
        initialWebDavFingerprint = store.fullFingerprint()
        initialWebDavEnabled = store.enabled
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        loadIntoUi()
        // A saved tab wins over the intent extra, which wins over the note tab; any value other
        // than the two service constants is ignored. Example: no saved state and extra "library"
        // gives the library tab.
        val saved = savedInstanceState?.getString(STATE_SERVICE)?.takeIf { it == SERVICE_LIBRARY || it == SERVICE_NOTE }
        val opened = intent.getStringExtra(EXTRA_SERVICE)?.takeIf { it == SERVICE_LIBRARY || it == SERVICE_NOTE }
        activeService = saved ?: opened ?: SERVICE_NOTE
        setupTabs()
        renderContent()
        setupTogglesAndScope()
        setupActions()
        diagnosticsPreferences.forEach { it.registerOnSharedPreferenceChangeListener(diagnosticsPreferenceListener) }
        // Both collectors run only while the screen is at least started and are restarted each
        // time it returns to that state.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { syncStatusLoop { renderStatuses() } } }
        // The lambda reads busy at each emission, so a run this screen started is not treated as a
        // background run.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { davBackgroundLoop(webDavBusy = { busy }) } }
    }

    override fun onResume() {
        super.onResume()
        // Reloads issue text and status on each return, because sync may have run while the screen
        // was hidden.
        refreshNoteIssues()
        refreshDavConflicts()
    }

    /**
     * Saves both forms first, so the fingerprint below reflects what the user typed.
     */
    override fun onPause() {
        commitFields()
        commitNoteFields()
        val fingerprint = store.fullFingerprint()
        // A full WebDAV sync is requested only when sync is enabled and either it was off at the
        // baseline or the configuration changed. Example: enabled at pause but off at the baseline
        // gives a request even with an unchanged fingerprint.
        if (store.enabled && (!initialWebDavEnabled || fingerprint != initialWebDavFingerprint)) SyncScheduler.requestFull(this)
        // Moves the baseline forward, so a second pause without changes requests nothing.
        initialWebDavFingerprint = fingerprint
        initialWebDavEnabled = store.enabled
        // The note channel is requested on every pause while it is enabled, with no change check.
        if (noteStore.enabled) ReaderSyncScheduler.request(this)
        super.onPause()
    }

    /**
     * Commits unsaved text before the state is saved, so edits survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        commitFields()
        commitNoteFields()
        outState.putString(STATE_SERVICE, activeService)
        super.onSaveInstanceState(outState)
    }

    /**
     * Copies both stores into the form and clears any feedback; the listeners are not attached
     * yet.
     */
    private fun loadIntoUi() {
        binding.editNoteUrl.setText(noteStore.endpoint)
        binding.editUrl.setText(store.url)
        binding.editAccount.setText(store.username)
        binding.editPassword.setText(store.loadPassword())
        binding.editRoot.setText(store.root)
        // For the note source this replaces the URL just set with the address derived from the
        // note endpoint.
        renderSourceFields()
        binding.switchEnabled.isChecked = store.enabled
        store.options.let {
            binding.chipBooks.isChecked = it.books
            binding.chipProgress.isChecked = it.progress
            binding.chipHighlights.isChecked = it.highlights
            binding.chipLog.isChecked = it.log
            binding.switchTypography.isChecked = it.typography
        }
        binding.editNoteToken.setText(noteStore.loadToken())
        binding.switchNoteEnabled.isChecked = noteStore.enabled
        showLastSync()
        davFeedback = ""
        showNoteLast()
        noteFeedback = ""
        renderStatuses()
    }

    /**
     * Shows the last WebDAV success time, or hides the view when none was recorded.
     */
    private fun showLastSync() = showSuccessTime(binding.txtLastResult, store.lastSyncAt)

    /**
     * Wires controls to the stores; each change is written at once rather than on pause.
     */
    private fun setupTogglesAndScope() {
        binding.switchEnabled.setOnCheckedChangeListener { _, checked ->
            commitFields()
            // Saving the text first in the listener means turning sync on also keeps any custom
            // fields typed just before.
            store.enabled = checked
            renderContent()
        }
        // Any of the five toggles rewrites the whole option set from all controls.
        binding.chipBooks.setOnCheckedChangeListener { _, _ -> saveOptions() }
        binding.chipProgress.setOnCheckedChangeListener { _, _ -> saveOptions() }
        binding.chipHighlights.setOnCheckedChangeListener { _, _ -> saveOptions() }
        binding.chipLog.setOnCheckedChangeListener { _, _ -> saveOptions() }
        binding.switchTypography.setOnCheckedChangeListener { _, _ -> saveOptions() }
        // Every text change recomputes whether the WebDAV fields differ from the store.
        binding.editUrl.doAfterTextChanged {
            onDavCredentialsEdited()
        }
        binding.editAccount.doAfterTextChanged {
            onDavCredentialsEdited()
        }
        binding.editPassword.doAfterTextChanged {
            onDavCredentialsEdited()
        }
        binding.editRoot.doAfterTextChanged {
            onDavCredentialsEdited()
        }
        // Token edits recompute readiness and hide the note status while the text differs from the
        // stored token.
        binding.editNoteToken.doAfterTextChanged {
            updateActionAvailability()
            hideNoteStatusIfCredentialsEdited()
        }
        binding.switchNoteEnabled.setOnCheckedChangeListener { _, checked ->
            commitNoteFields()
            // Commits the token before switching, then adjusts background polling to the new
            // state.
            noteStore.enabled = checked
            ReaderSyncScheduler.updatePolling(this)
            renderContent()
            // Turning note sync off also hides the conflicts button.
            if (!checked) binding.btnNoteConflicts.visibility = View.GONE
        }
        // Both buttons route through selectDavSource, which ignores clicks while busy.
        binding.sourceNote.setOnClickListener { selectDavSource("note") }
        binding.sourceCustom.setOnClickListener { selectDavSource("custom") }
    }

    /**
     * Builds a full SyncOptions from the current checked states instead of patching one field.
     */
    private fun saveOptions() {
        store.options =
            SyncOptions(
                books = binding.chipBooks.isChecked,
                highlights = binding.chipHighlights.isChecked,
                progress = binding.chipProgress.isChecked,
                log = binding.chipLog.isChecked,
                typography = binding.switchTypography.isChecked,
            )
    }

    /**
     * 服务选择标签页：在书库与书痕之间切换，切换前先保存两组配置。
     */
    private fun setupTabs() {
        binding.tabLibrary.setOnClickListener { selectService("library") }
        binding.tabNote.setOnClickListener { selectService("note") }
        applyTabSelection()
    }

    /**
     * A click on the active tab does nothing; otherwise both forms are saved before the tab
     * changes.
     */
    private fun selectService(service: String) {
        if (activeService == service) return
        commitFields()
        commitNoteFields()
        activeService = service
        applyTabSelection()
        renderContent()
    }

    private fun applyTabSelection() {
        val library = activeService == "library"
        binding.tabLibrary.isSelected = library
        binding.tabNote.isSelected = !library
    }

    /**
     * 按当前标签页切换内容与操作栏，两个"总开关"独立呈现。
     */
    private fun renderContent() {
        // Shows the panel for the active tab and sizes the action bar to match.
        val library = activeService == "library"
        binding.libraryPanel.visibility = if (library) View.VISIBLE else View.GONE
        binding.notePanel.visibility = if (library) View.GONE else View.VISIBLE
        // 测试按钮仅书库用
        binding.btnTest.visibility = if (library) View.VISIBLE else View.GONE
        (binding.btnSync.layoutParams as LinearLayout.LayoutParams).run {
            // The 8dp start margin applies only when the test button sits beside the sync button.
            // Example: density 2.75 gives 22 px.
            marginStart = if (library) resources.displayMetrics.run { (8 * density).toInt() } else 0
            binding.btnSync.layoutParams = this
        }
        // Reads the switches rather than the stores; the switch listeners write the stores before
        // rendering.
        val enabled = binding.switchEnabled.isChecked
        val noteEnabled = binding.switchNoteEnabled.isChecked
        binding.webdavForm.visibility = View.VISIBLE
        binding.noteDetails.visibility = View.VISIBLE
        // 作用域仅书库使用
        binding.scopeSection.visibility = if (library) View.VISIBLE else View.GONE
        // 操作栏随当前服务的总开关显示或隐藏
        setActionBarVisible(if (library) enabled else noteEnabled)
        updateActionAvailability()
        renderStatuses()
    }

    // 分割线随操作栏一同显示或隐藏
    private fun setActionBarVisible(visible: Boolean) {
        val flag = if (visible) View.VISIBLE else View.GONE
        binding.actionBar.visibility = flag
        binding.actionBarDivider.visibility = flag
    }

    /**
     * Enables the test and sync buttons and labels the sync button from the active service's
     * state.
     */
    private fun updateActionAvailability() {
        val enabled = if (activeService == "library") store.enabled else noteStore.enabled
        // Only the fields of the active service decide whether it is ready to run.
        val activeReady =
            if (activeService == "library") {
                // With the note source the library needs a normalizable note endpoint and a token;
                // a custom server needs URL, account and password, while the root may stay empty.
                if (store.source == "note") noteDavUrl() != null && binding.editNoteToken.text.isNotBlank()
                else binding.editUrl.text.isNotBlank() && binding.editAccount.text.isNotBlank() && binding.editPassword.text.isNotBlank()
            } else {
                ReaderTargets.normalize(noteStore.endpoint) != null && binding.editNoteToken.text.isNotBlank()
            }

        // Testing needs a ready form, sync enabled and no run in progress.
        enableActions(listOf(binding.btnTest), activeReady && enabled && !busy)

        // Null while the active service has unsaved credential edits, which falls back to the
        // plain sync label.
        val channel = activeStatus()
        binding.btnSync.text = when (channel?.action) {
            // The token prompt reads differently when the missing piece is the note token rather
            // than the custom server form.
            SyncAction.ENTER_TOKEN -> if (activeService == "note" || store.source == "note") "填写 Token" else "完善配置"
            SyncAction.ENABLE -> "开启同步"
            SyncAction.VIEW_ISSUES -> "处理问题"
            SyncAction.VIEW_DETAILS -> "查看问题"
            SyncAction.CHECK_CLOUD_POSITION -> "查看续读提示"
            SyncAction.WAIT_NETWORK ->
                "等待自动重试"
            SyncAction.RETRY_AFTER_CLEARING ->
                "重试同步"
            else -> getString(R.string.sync_now)
        }
        // Actions that only open dialogs or focus fields need only an enabled, idle screen;
        // waiting states disable the button; a real run also needs a ready form.
        val channelReady =
            when (channel?.action) {
                SyncAction.ENTER_TOKEN, SyncAction.ENABLE, SyncAction.VIEW_ISSUES,
                SyncAction.VIEW_DETAILS, SyncAction.CHECK_CLOUD_POSITION -> enabled && !busy
                SyncAction.WAIT_NETWORK, SyncAction.WAIT_STORAGE -> false
                else -> activeReady && enabled && !busy
            }
        enableActions(listOf(binding.btnSync), channelReady)
        // Both conflict buttons stay hidden; issues are reached through the sync button or the
        // details button.
        binding.btnNoteConflicts.isVisible = false
        binding.btnDavConflicts.isVisible = false
    }

    /**
     * Disabled buttons are dimmed to 40 percent alpha as well as disabled.
     */
    private fun enableActions(buttons: List<TextView>, ready: Boolean) {
        buttons.forEach { button ->
            button.isEnabled = ready
            button.alpha = if (ready) 1f else 0.4f
        }
    }

    private fun setupActions() {
        binding.btnTest.setOnClickListener { testConnection() }
        binding.btnSync.setOnClickListener {
            // The click uses the same action as the label set in updateActionAvailability, so
            // button text and behavior match.
            when (activeStatus()?.action) {
                SyncAction.ENTER_TOKEN -> focusConfiguration()
                // Setting isChecked fires the switch listener, which writes the store and
                // re-renders.
                SyncAction.ENABLE -> if (activeService == "note") {
                    binding.switchNoteEnabled.isChecked = true
                } else {
                    binding.switchEnabled.isChecked = true
                }
                SyncAction.VIEW_ISSUES ->
                    if (activeService == "note") showNoteIssues() else showDavConflicts()
                SyncAction.VIEW_DETAILS -> showStatusDetails(activeService == "note")
                SyncAction.CHECK_CLOUD_POSITION -> MaterialAlertDialogBuilder(this)
                    .setMessage("请回到书中移动到新的阅读位置，再同步。云端位置不会覆盖当前阅读。")
                    .setPositiveButton(R.string.confirm, null)
                    .showWithShuheButtons()
                // Waiting states do nothing on click.
                SyncAction.WAIT_NETWORK, SyncAction.WAIT_STORAGE -> Unit
                else -> if (activeService == "note") uploadNotes() else runSync()
            }
        }
        binding.btnRevealPassword.setOnClickListener {
            togglePasswordVisibility(binding.editPassword)
        }
        binding.btnRevealNoteToken.setOnClickListener {
            togglePasswordVisibility(binding.editNoteToken)
        }
        binding.btnNoteConflicts.setOnClickListener { showNoteIssues() }
        binding.btnDavConflicts.setOnClickListener { showDavConflicts() }
        binding.btnDavDetails.setOnClickListener { showStatusDetails(false) }
        binding.btnNoteDetails.setOnClickListener { showStatusDetails(true) }
    }

    /**
     * Null when the note endpoint does not normalize; otherwise the WebDAV address derived from
     * it.
     */
    private fun noteDavUrl(): String? =
        ReaderTargets.normalize(noteStore.endpoint)?.let(DavSource::noteUrl)

    /**
     * Ignored while busy. Clicking the source already chosen only restores the radio checks, since
     * the click may have changed them visually.
     */
    private fun selectDavSource(source: String) {
        if (busy) return
        if (store.source == source) {
            renderSourceSelection()
            return
        }
        // Saves custom text before leaving the custom source; commitFields writes nothing while
        // the note source is active.
        commitFields()
        store.source = source
        renderSourceFields()
        // Clears feedback, edited flag and snapshot so nothing from the old source shows against
        // the new one.
        davFeedback = ""
        davCredentialsEdited = false
        syncStatus = null
        renderStatuses()
        updateActionAvailability()
        refreshDavConflicts()
    }

    /**
     * The note source shows the derived address in a read-only URL field and hides account,
     * password and root; the custom source restores typing and the stored URL.
     */
    private fun renderSourceFields() {
        val custom = store.source == "custom"
        renderSourceSelection()
        binding.editUrl.setText(if (custom) store.url else noteDavUrl().orEmpty())
        binding.editUrl.keyListener = if (custom) customUrlKeyListener else null
        binding.editUrl.isFocusableInTouchMode = custom
        binding.editUrl.isFocusable = custom
        binding.editUrl.isCursorVisible = custom
        binding.webdavCustomFields.isVisible = custom
    }

    private fun renderSourceSelection() {
        val custom = store.source == "custom"
        binding.sourceNote.isChecked = !custom
        binding.sourceCustom.isChecked = custom
    }

    /**
     * Switches between masked and plain text, then puts the cursor back at the end of the text.
     */
    private fun togglePasswordVisibility(field: EditText) {
        field.transformationMethod =
            if (field.transformationMethod is PasswordTransformationMethod) null
            else PasswordTransformationMethod.getInstance()
        field.setSelection(field.text.length)
    }

    /**
     * Writes the WebDAV fields only for the custom source; the note source takes its address from
     * the note endpoint instead.
     */
    private fun commitFields() {
        if (store.source != "custom") return
        store.url = binding.editUrl.text.toString()
        store.username = binding.editAccount.text.toString()
        store.savePassword(binding.editPassword.text.toString())
        store.root = binding.editRoot.text.toString()
        // The snapshot is dropped only when the saved text really differed, so an unchanged commit
        // keeps the current status.
        if (davCredentialsEdited) syncStatus = null
        davCredentialsEdited = false
        CoReadingScheduler.requestDavProfile(this)
    }

    private fun clearNoteStatus() {
        noteFeedback = ""
        renderStatuses()
    }

    /**
     * Compares the stored token before and after saving; a real change wipes the last error, issue
     * text, snapshot and edited flag, which belonged to the old identity.
     */
    private fun commitNoteFields() {
        val oldIdentity = noteStore.loadToken()
        noteStore.saveToken(binding.editNoteToken.text.toString())
        // Compares against loadToken after the save, so the check uses what the store kept.
        if (oldIdentity != noteStore.loadToken()) {
            noteStore.lastError = ""
            noteIssueDetail = ""
            showNoteLast()
            syncStatus = null
            noteCredentialsEdited = false
            clearNoteStatus()
        }
        CoReadingScheduler.requestDavProfile(this@SyncActivity)
    }

    /**
     * The flag follows the text: typing back the stored token makes it false again.
     */
    private fun hideNoteStatusIfCredentialsEdited() {
        noteCredentialsEdited = binding.editNoteToken.text.toString() !=
            noteStore.loadToken()
        if (noteCredentialsEdited) {
            clearNoteStatus()
        }
        updateActionAvailability()
    }

    /**
     * Checks run in order: configuration, enabled switch, network, then busy. Offline, the upload
     * is queued through the scheduler and the screen does not become busy.
     */
    private fun uploadNotes() {
        commitNoteFields()
        if (!noteStore.isConfigured()) {
            toast(getString(R.string.note_incomplete)); return
        }
        if (!noteStore.enabled) {
            toast(getString(R.string.note_disabled)); return
        }
        if (!ReaderSyncScheduler.hasNetwork(this)) {
            setNoteStatus("当前离线，阅读记录已保存在本机，联网后会自动重试")
            ReaderSyncScheduler.request(this)
            return
        }
        if (busy) return
        runningService = "note"
        setBusy(true)
        setNoteStatus(getString(R.string.note_uploading))
        // Target and token are captured now so a result for an identity the user has since changed
        // is not shown.
        val target = ReaderTargets.configured(this)
        val identity = binding.editNoteToken.text.toString()
        lifecycleScope.launch {
            // Exceptions become a failure message instead of ending the coroutine; busy is cleared
            // before the staleness check, so a dropped result still frees the screen.
            val result = runCatching { ReaderSyncEngine.drain(this@SyncActivity, true, true) }
            setBusy(false)
            // Drop the result if the target or token changed while the upload ran.
            if (ReaderTargets.configured(this@SyncActivity) != target ||
                binding.editNoteToken.text.toString() != identity
            ) return@launch
            // On failure the message carries the exception text, and the success time and issues
            // are still refreshed.
            val r = result.getOrElse { setNoteStatus(getString(R.string.note_upload_failed, it.message ?: "")); showNoteLast(); refreshNoteIssues(); return@launch }
            setNoteStatus(r); showNoteLast(); refreshNoteIssues()
        }
    }

    /**
     * Loads the identity issue asynchronously and drops it if the target or token text changed
     * meanwhile. When note sync is off it only hides the conflicts button and leaves the old
     * detail in place.
     */
    fun refreshNoteIssues() {
        val target = ReaderTargets.configured(this)
        val identity = binding.editNoteToken.text.toString()
        lifecycleScope.launch {
            val issue = ReaderSyncEngine.identityIssue(this@SyncActivity)
            if (ReaderTargets.configured(this@SyncActivity) != target ||
                binding.editNoteToken.text.toString() != identity
            ) return@launch
            if (!noteStore.enabled) {
                binding.btnNoteConflicts.visibility = View.GONE
                return@launch
            }
            noteIssueDetail = issue.orEmpty()
            renderStatuses()
        }
    }

    /**
     * An empty list opens nothing. Each row shows the title plus a metadata marker, the reason
     * when there is no excerpt, or the excerpt. Batch buttons appear only when at least one item
     * is a conflict. Example: three items with two conflicts gives batch buttons that confirm with
     * the count 2.
     */
    private fun showNoteIssues() {
        lifecycleScope.launch {
            val items = ReaderSyncEngine.blockedForCurrent(this@SyncActivity)
            if (items.isEmpty()) return@launch
            val conflictCount = items.count { it.isConflict }
            val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(this@SyncActivity)
                .setTitle(R.string.note_conflicts)
                .setItems(items.map { it.title + " · " + when {
                    it.isBookMetadata -> "书目冲突"
                    it.excerpt.isBlank() -> it.reason
                    else -> it.excerpt
                } }.toTypedArray()) { _, index ->
                    val item = items[index]
                    // A blocked item that is not a conflict gets a detail dialog, with a retry
                    // button only when the item allows it.
                    if (!item.isConflict) {
                        val build = com.google.android.material.dialog.MaterialAlertDialogBuilder(this@SyncActivity)
                            .setTitle(item.title)
                            .setMessage(safeMessage(item.reason))
                            .setNegativeButton(R.string.confirm, null)
                        if (item.canRetry) build.setPositiveButton(R.string.note_retry_item) { _, _ ->
                            retryNoteItem(item.id)
                        }
                        build.showWithShuheButtons()
                    } else showNoteConflict(item)
                }
                .setNegativeButton(R.string.cancel, null)
            if (conflictCount > 0) {
                dialog.setNeutralButton(R.string.conflict_keep_cloud_all) { _, _ ->
                    confirmBatchNote(conflictCount, true)
                }
                dialog.setPositiveButton(R.string.conflict_keep_local_all) { _, _ ->
                    confirmBatchNote(conflictCount, false)
                }
            }
            dialog.showWithShuheButtons()
        }
    }

    /**
     * The chosen batch runs through runConflictAction, which skips it when busy and shows the
     * message the engine returns.
     */
    private fun confirmBatchNote(count: Int, keepCloud: Boolean) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder(
            this,
            R.style.Theme_Shuhe_Dialog_Readable,
        )
            .setTitle(if (keepCloud) R.string.conflict_keep_cloud_all else R.string.conflict_keep_local_all)
            .setMessage(getString(R.string.conflict_batch_confirm, count))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                lifecycleScope.launch {
                    runConflictAction(before = { setNoteStatus(getString(R.string.sync_running)) }) {
                        if (keepCloud) ReaderSyncEngine.useCloudAll(this@SyncActivity)
                        else ReaderSyncEngine.useLocalAll(this@SyncActivity)
                    }
                    showNoteLast(); refreshNoteIssues()
                }
            }
            .showWithShuheButtons()
    }

    /**
     * Metadata conflicts go to their own dialog. For others the text shows both sides and any
     * difference, and the action list depends on what can be parsed.
     */
    private fun showNoteConflict(item: ReaderSyncEngine.BlockedItem) {
        if (item.isBookMetadata) {
            showNoteMetadataConflict(item); return
        }
        val state = buildString {
            append(
                getString(
                    R.string.note_conflict_detail,
                    item.title,
                    item.excerpt,
                    // The cloud state: gone for a cloud-side deletion, else its current content.
                    if (item.cloudOperation == "delete") getString(R.string.note_cloud_deleted)
                    else getString(R.string.note_cloud_current),
                    item.cloudExcerpt,
                    item.reason,
                    item.localAnnotation.ifBlank { getString(R.string.note_annotation_empty) },
                    item.cloudAnnotation.ifBlank { getString(R.string.note_annotation_empty) }
                )
            )
            if (item.difference.isNotBlank()) append("\n\n").append(getString(R.string.note_conflict_difference, item.difference))
        }
        // A payload that does not parse becomes null, which removes the actions that need it.
        val sent = runCatching { JSONObject(item.localJson) }.getOrNull()
        val cloud = runCatching { JSONObject(item.cloudJson) }.getOrNull()
        // Field merge and keep-both are offered only when both sides are upserts. Example: local
        // upsert against a cloud delete gives keep cloud, adopt cloud, overwrite when allowed, and
        // stop upload.
        val mergeable = sent?.optString("operation") == "upsert" &&
            cloud?.optString("operation") == "upsert"
        // mergeable is true only when both objects parsed, so the non-null assertions here hold.
        val differing = if (mergeable) ReaderMerge.differingFields(sent!!, cloud!!) else emptyList()

        val actions = buildList {
            add(getString(R.string.note_keep_cloud) to { resolveNoteConflict(item, true) })
            if (cloud != null) add(getString(R.string.note_adopt_cloud) to { adoptNoteCloud(item) })
            if (item.canOverwrite) add(getString(R.string.note_overwrite_cloud) to { resolveNoteConflict(item, false) })
            if (differing.isNotEmpty()) {
                add(getString(R.string.note_merge_fields) to {
                    showNoteMerge(item, sent!!, cloud!!, differing)
                })
            }
            if (mergeable) add(getString(R.string.note_keep_both) to { confirmKeepBoth(item) })
            add(getString(R.string.note_stop_upload) to { confirmStopUpload(item) })
        }
        showActions(getString(R.string.note_conflicts), state, actions)
    }

    /** Conflicts of the editable book-metadata record, phrased in book terms. */
    private fun showNoteMetadataConflict(item: ReaderSyncEngine.BlockedItem) {
        // A linked map keeps the display order of the fields.
        val fields = linkedMapOf(
            "title" to "书名", "author" to "作者", "publisher" to "出版社",
            "published_date" to "出版日期", "language" to "语言",
            "identifier" to "标识", "description" to "简介"
        )
        val local = runCatching { JSONObject(item.excerpt) }.getOrNull()
        val cloud = runCatching { JSONObject(item.cloudMetadata) }.getOrNull()

        val state = buildString {
            appendLine("本机待上传修改：")
            for ((k, v) in fields) if (local != null && local.has(k))
                appendLine("$v：${metadataDisplay(local, k, "清空")}")
            appendLine()
            appendLine("云端当前书目：")
            for ((k, v) in fields) appendLine("$v：${metadataDisplay(cloud, k, "未填")}")
            append("\n云端书目已变化。保留云端会把云端值写入本机；覆盖会用本机全部修改重试。")
        }
        val differing = if (local != null && cloud != null)
            // When both records parse, every key in the local record becomes a merge row.
            local.keys().asSequence().filter { local.has(it) }.toList() else emptyList()

        val actions = buildList {
            add(getString(R.string.note_keep_cloud) to { resolveNoteMetadataConflict(item, true) })
            add(getString(R.string.note_overwrite_cloud) to { resolveNoteMetadataConflict(item, false) })
            if (differing.isNotEmpty()) {
                add(getString(R.string.note_merge_fields) to {
                    showMetadataMerge(item, local!!, cloud!!, differing)
                })
            }
            add(getString(R.string.note_stop_upload) to { confirmStopUpload(item) })
        }
        showActions(item.title, state, actions)
    }

    /**
     * Returns the placeholder when the record is null, the key is missing or JSON null, or the
     * value is blank. Example: {"author":""} shows the placeholder.
     */
    private fun metadataDisplay(record: JSONObject?, key: String, missing: String): String =
        record?.takeUnless { it.isNull(key) }?.optString(key)?.takeIf { it.isNotBlank() } ?: missing

    /** Shows the message with one tappable row per action; a tap dismisses the dialog and runs the action. */
    private fun showActions(title: String, state: String, actions: List<Pair<String, () -> Unit>>) {
        val density = resources.displayMetrics.density
        val body = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(20.dp(density), 8.dp(density), 20.dp(density), 8.dp(density))
        }
        body.addView(TextView(this).apply {
            text = state; textSize = 13f
            setPadding(0, 0, 0, 8.dp(density))
        })
        // Declared before the rows so their click handlers can reach the dialog that is assigned
        // only after it is shown.
        var dialog: AlertDialog? = null
        for ((label, handle) in actions) {
            body.addView(View(this).apply {
                setBackgroundColor(MaterialColors.getColor(binding.root, R.attr.shuhe_divider))
                layoutParams = android.widget.LinearLayout.LayoutParams(-1, 1.dp(density))
            })
            body.addView(TextView(this).apply {
                text = label; textSize = 15f
                setPadding(0, 12.dp(density), 0, 12.dp(density))
                isClickable = true
                setOnClickListener { dialog?.dismiss(); handle() }
            })
        }
        dialog = MaterialAlertDialogBuilder(this, R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle(title)
            .setView(android.widget.ScrollView(this).apply { addView(body) })
            .setNegativeButton(R.string.cancel, null)
            .showWithShuheButtons()
    }

    /**
     * Truncates toward zero. Example: 8 at density 2.625 gives 21 px.
     */
    private fun Int.dp(density: Float) = (this * density).toInt()

    /**
     * Three position fields get their own labels; everything else uses ReaderMerge's label.
     */
    private fun noteMergeFieldLabel(field: String): String = when (field) {
        "start" -> "起点"; "spine" -> "章节"; "end" -> "终点"; else -> ReaderMerge.fieldLabel(field)
    }

    /**
     * One row per differing field; the fields picked for the cloud side go to applyNoteMerge as
     * the remote set.
     */
    private fun showNoteMerge(
        item: ReaderSyncEngine.BlockedItem,
        sent: JSONObject,
        cloud: JSONObject,
        differing: List<String>
    ) {
        val rows = differing.map { field ->
            ConflictMergeDialog.Row(
                field,
                noteMergeFieldLabel(field),
                ConflictMerge.display(sent.opt(field)),
                ConflictMerge.display(cloud.opt(field))
            )
        }
        ConflictMergeDialog.show(
            this,
            getString(R.string.note_merge_fields),
            "选择每个字段保留哪一端；未列出的字段保留本机。",
            rows,
            "云端"
        ) { takeCloud -> lifecycleScope.launch { applyNoteMerge(item, takeCloud) } }
    }

    /**
     * The picker returns fields taken from the cloud, but the engine call wants the local ones, so
     * the set is inverted.
     */
    private fun showMetadataMerge(
        item: ReaderSyncEngine.BlockedItem,
        local: JSONObject,
        cloud: JSONObject,
        fields: List<String>
    ) {
        val rows = fields.map { k ->
            ConflictMergeDialog.Row(
                k,
                ConflictMerge.label(k),
                ConflictMerge.display(local.opt(k)),
                ConflictMerge.display(cloud.opt(k))
            )
        }
        ConflictMergeDialog.show(
            this,
            getString(R.string.note_merge_fields),
            "选择每个字段保留哪一端；未列出的字段采用云端。",
            rows,
            "云端"
        ) { takeCloud ->
            // The fields not taken from the cloud keep the local value.
            val localFields = fields.filterNot { it in takeCloud }.toSet()
            // Example: fields title and author with author taken from the cloud gives a local set
            // of title alone.
            lifecycleScope.launch { applyMetadataMerge(item, localFields) }
        }
    }

    /**
     * Revision and server version let the engine refuse if the conflict changed; false shows a
     * refresh message.
     */
    private fun adoptNoteCloud(item: ReaderSyncEngine.BlockedItem) {
        lifecycleScope.launch {
            val result = ReaderSyncEngine.adoptCloud(
                this@SyncActivity, item.id, item.revision, item.serverVersion,
            )
            setNoteStatus(
                if (result) "已采用云端版本到本机" else "冲突状态已变化，请刷新后重试",
            )
            refreshNoteIssues()
        }
    }

    /**
     * Asks first, then keeps both versions through the engine and reports whether the state still
     * matched.
     */
    private fun confirmKeepBoth(item: ReaderSyncEngine.BlockedItem) {
        MaterialAlertDialogBuilder(this, R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle(R.string.note_keep_both)
            .setMessage("原划线采用云端版本；本机版本会复制成一条新划线继续同步，两边内容都保留。")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                lifecycleScope.launch {
                    val result = ReaderSyncEngine.keepBoth(
                        this@SyncActivity, item.id, item.revision, item.serverVersion,
                    )
                    setNoteStatus(if (result) "已保留双方版本" else "冲突状态已变化，请刷新后重试")
                    refreshNoteIssues()
                }
            }
            .showWithShuheButtons()
    }

    /**
     * Asks first; a false result means the sync state changed since the list was loaded.
     */
    private fun confirmStopUpload(item: ReaderSyncEngine.BlockedItem) {
        MaterialAlertDialogBuilder(this, R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle(R.string.note_stop_upload)
            .setMessage("停止本次上报，本机内容保留；再次编辑会重新同步。")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                lifecycleScope.launch {
                    val result = ReaderSyncEngine.stopUpload(
                        this@SyncActivity, item.id, item.revision, item.serverVersion,
                    )
                    setNoteStatus(if (result) "已停止本次上报" else "同步状态已变化，请刷新后重试")
                    refreshNoteIssues()
                }
            }
            .showWithShuheButtons()
    }

    /**
     * Resolves the metadata conflict against the etag shown, so a changed cloud record is refused.
     */
    private fun resolveNoteMetadataConflict(item: ReaderSyncEngine.BlockedItem, keepCloud: Boolean) {
        lifecycleScope.launch {
            val result = ReaderSyncEngine.resolveMetadataConflict(
                this@SyncActivity, item.id, keepCloud, item.revision, item.metadataEtag,
            )
            setNoteStatus(if (result) "已处理书目冲突" else "冲突状态已变化，请刷新后重试")
            refreshNoteIssues()
        }
    }

    /**
     * Keeps either side for one conflict, checked against the revision and server version shown.
     */
    private fun resolveNoteConflict(item: ReaderSyncEngine.BlockedItem, keepCloud: Boolean) {
        lifecycleScope.launch {
            val result = ReaderSyncEngine.resolveConflict(
                this@SyncActivity, item.id, keepCloud, item.revision, item.serverVersion,
            )
            setNoteStatus(if (result) "已处理；本地划线保持不变" else "冲突状态已变化，请刷新后重试")
            refreshNoteIssues()
        }
    }

    /**
     * Requeues a non-conflict blocked item; false means the engine refused to retry it.
     */
    private fun retryNoteItem(id: Long) {
        lifecycleScope.launch {
            val ok = ReaderSyncEngine.retryBlocked(this@SyncActivity, id)
            setNoteStatus(if (ok) "已重新加入待上传队列" else "该记录不能重试，请刷新查看")
            refreshNoteIssues()
        }
    }

    /**
     * Sets the note channel's feedback and re-renders both channels.
     */
    private fun setNoteStatus(text: String) {
        noteFeedback = text
        renderStatuses()
    }

    private fun showNoteLast() {
        showSuccessTime(binding.txtNoteLast, noteStore.lastUploadAt)
    }

    /**
     * A time of zero or less hides the view. The pattern gives year-month-day with hours and
     * minutes in the device's time zone.
     */
    private fun showSuccessTime(view: TextView, at: Long) {
        view.text = if (at > 0) {
            getString(
                R.string.sync_last_success,
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(at)),
            )
        } else {
            ""
        }
        view.visibility = if (at > 0) View.VISIBLE else View.GONE
    }

    /**
     * Feedback of a channel is cleared only when its projected state changed, the screen is idle,
     * and an earlier snapshot exists; the first snapshot keeps existing feedback.
     */
    internal fun renderSyncStatus(status: SyncStatusProjection.Snapshot) {
        val previous = syncStatus
        if (!busy && previous != null) {
            if (previous.reader.state != status.reader.state) noteFeedback = ""
            if (previous.dav.state != status.dav.state) davFeedback = ""
        }
        syncStatus = status
        updateActionAvailability()
        renderStatuses()
    }

    // Unsaved credential edits hide the stored status of the active service.
    private fun activeStatus(): SyncStatusProjection.Channel? {
        val pendingUnsaved = if (activeService == "note") {
            noteCredentialsEdited
        } else {
            davCredentialsEdited || (store.source == "note" && noteCredentialsEdited)
        }
        if (pendingUnsaved) return null
        return if (activeService == "note") syncStatus?.reader else syncStatus?.dav
    }

    /**
     * Compares all four fields with the store, so restoring the saved text makes the flag false
     * again and brings the stored status back.
     */
    private fun onDavCredentialsEdited() {
        davCredentialsEdited = binding.editUrl.text.toString() != store.url ||
            binding.editAccount.text.toString() != store.username ||
            binding.editPassword.text.toString() != store.loadPassword() ||
            binding.editRoot.text.toString() != store.root
        if (davCredentialsEdited) davFeedback = ""
        updateActionAvailability()
        renderStatuses()
    }

    /**
     * Renders the note channel, then the library channel, then reloads history.
     */
    internal fun renderStatuses() {
        // note = true renders the note channel, false the library (WebDAV) channel
        fun renderChannel(note: Boolean) {
            // Same edit rule as activeStatus, applied to the channel being drawn rather than the
            // active tab.
            val channelEdited = if (note) noteCredentialsEdited else (davCredentialsEdited || (store.source == "note") && noteCredentialsEdited)
            val channelStatus = if (channelEdited) null else if (note) syncStatus?.reader else syncStatus?.dav
            val notRunning = if (note) !noteStore.enabled else !store.enabled
            val feedback = if (channelEdited || notRunning) "" else feedbackFor(note, channelStatus)
            val serviceRunning = busy && runningService == if (note) "note" else "library"
            // A live stage is what a running sync reports; while one exists it replaces every
            // other status text.
            val liveStage = (if (note) SyncStatusProjection.readerStage else SyncStatusProjection.davStage).value
            // Any live stage closes the history dialog and clears its scope.
            if (liveStage != null) diagnosticsDialog?.dismiss().also { diagnosticsScope = null }
            // Status precedence: live stage; then this screen's feedback during its own run; then
            // the projection message; then a fallback for paused, edited, feedback present, or
            // never synced.
            val status = if (liveStage != null) "${getString(R.string.sync_running)} ${liveStage.displayText}"
            else if (serviceRunning && feedback.isNotBlank()) SyncUiMessage.summary(safeMessage(feedback))
            else channelStatus?.message ?: when { notRunning -> "同步已暂停"; channelEdited -> "配置已修改"; feedback.isNotBlank() -> "同步需要留意"; else -> "尚未同步" }
            val statusView = if (note) binding.txtNoteStatus else binding.txtStatus
            statusView.apply { text = status; visibility = View.VISIBLE }
            val feedbackView = if (note) binding.txtNoteFeedback else binding.txtDavFeedback
            val feedbackText = SyncUiMessage.summary(safeMessage(feedback))
            feedbackView.text = feedbackText
            // Feedback is hidden during this channel's own run, when empty, and when it repeats
            // the status line.
            feedbackView.visibility = if (!serviceRunning && feedbackText.isNotBlank() && feedbackText != statusView.text.toString()) View.VISIBLE else View.GONE
            val details = if (note) binding.btnNoteDetails else binding.btnDavDetails
            // The details button is hidden during a run, without feedback, or when the sync button
            // already offers details.
            details.visibility = if (serviceRunning || feedback.isBlank() || channelStatus?.action == SyncStatusProjection.Action.VIEW_DETAILS) View.GONE else View.VISIBLE
            val lastView = if (note) binding.txtNoteLast else binding.txtLastResult
            showSuccessTime(lastView, if (note) noteStore.lastUploadAt else store.lastSyncAt)
            // The success time is hidden while edits are pending, anything is busy, or a stage is
            // live.
            if (channelEdited || busy || liveStage != null) lastView.visibility = View.GONE
        }
        renderChannel(true); renderChannel(false); renderDiagnostics()
    }

    /**
     * Hides both history buttons, then reloads them in a coroutine. The counter makes a load stop
     * once a newer call has started.
     */
    private fun renderDiagnostics() {
        val request = ++diagnosticsRequest
        binding.btnNoteHistory.visibility = View.GONE
        binding.btnDavHistory.visibility = View.GONE
        // Nothing is loaded while a run is in progress.
        if (busy || SyncStatusProjection.readerStage.value != null || SyncStatusProjection.davStage.value != null) return
        lifecycleScope.launch {
            listOf(true, false).forEach { note ->
                val credentialsEdited = if (note) noteCredentialsEdited else davCredentialsEdited || store.source == "note" && noteCredentialsEdited
                val diagnostics = withContext(Dispatchers.IO) { loadSnapshot(credentialsEdited, this@SyncActivity, note) }
                // Conditions are checked again after each background read, since busy, stages or a
                // newer request may have changed during it.
                val currentKey = if (request != diagnosticsRequest || isDestroyed || busy || SyncStatusProjection.readerStage.value != null || SyncStatusProjection.davStage.value != null) return@launch else withContext(Dispatchers.IO) { loadCurrentKey(this@SyncActivity, note) }
                if (request != diagnosticsRequest || isDestroyed || busy || SyncStatusProjection.readerStage.value != null || SyncStatusProjection.davStage.value != null) return@launch
                // The snapshot key counts only when no edits are pending and it still equals the
                // current scope; the events are newest first.
                val key = diagnostics?.first.takeIf { !credentialsEdited && it == currentKey }; val events = diagnostics?.second.orEmpty()
                // An open dialog for this channel closes when its scope no longer matches.
                if (diagnosticsScope?.first == note && diagnosticsScope?.second != key) diagnosticsDialog?.dismiss().also { diagnosticsScope = null }
                // Returning from forEach moves on to the next channel, while returning from launch
                // abandons both.
                if (key == null || events.isEmpty()) return@forEach
                if (busy || SyncStatusProjection.readerStage.value != null || SyncStatusProjection.davStage.value != null) return@launch
                (if (note) binding.btnNoteHistory else binding.btnDavHistory).apply {
                    // The button names the newest event; the dialog lists every event in full.
                    text = "同步记录 · ${SyncDiagnostics.summary(events.first())}"; visibility = View.VISIBLE
                    setOnClickListener {
                        diagnosticsScope = note to key
                        diagnosticsDialog = MaterialAlertDialogBuilder(this@SyncActivity, R.style.Theme_Shuhe_Dialog_Readable).setTitle("同步记录")
                            .setMessage(events.joinToString("\n\n") { SyncDiagnostics.summary(it, true) }).setPositiveButton(R.string.confirm, null).show()
                    }
                }
            }
        }
    }

    /**
     * Precedence: this screen's feedback; nothing when the channel has a snapshot that is not
     * FAILED; otherwise the stored error, with the note issue text as a fallback. Example: a null
     * channel with no feedback gives the stored error.
     */
    private fun feedbackFor(note: Boolean, channel: SyncStatusProjection.Channel?): String {
        val feedback = if (note) noteFeedback else davFeedback
        if (feedback.isNotBlank()) return feedback
        return if (channel != null && channel.state != SyncStatusProjection.State.FAILED) ""
        else if (note) noteStore.lastError.ifBlank { noteIssueDetail }
        else store.currentError
    }

    /**
     * Both the typed and the stored token and password go to SyncUiMessage.safe along with the
     * message.
     */
    private fun safeMessage(message: String): String = SyncUiMessage.safe(message, listOf(binding.editNoteToken.text.toString(), binding.editPassword.text.toString(), noteStore.loadToken(), store.loadPassword()))

    /**
     * With feedback text a details dialog opens; without it the issue or conflict list opens
     * instead.
     */
    private fun showStatusDetails(note: Boolean) {
        val status = syncStatus
        val channel = if (note) status?.reader else status?.dav
        val details = feedbackFor(note, channel)
        // Without feedback text, fall through to the issue / conflict lists instead.
        if (details.isBlank()) {
            if (note) showNoteIssues() else showDavConflicts()
            return
        }
        MaterialAlertDialogBuilder(this, R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle(R.string.sync_details)
            .setMessage(safeMessage(details))
            .setPositiveButton(R.string.confirm, null)
            .showWithShuheButtons()
    }

    // Focuses the first empty configuration field of the active service and scrolls it into view.
    private fun focusConfiguration() {
        // The library with the note source lacks the note token, which is on the note tab, so the
        // tab switches first.
        if (activeService == "library" && store.source == "note") selectService("note")
        // Chooses the token, or the first blank of URL, account and password, falling back to URL.
        val field: EditText = if (activeService == "note") binding.editNoteToken
        else if (binding.editUrl.text.isBlank()) binding.editUrl
        else if (binding.editAccount.text.isBlank()) binding.editAccount
        else if (binding.editPassword.text.isBlank()) binding.editPassword
        else binding.editUrl
        field.requestFocus()
        // Posted so the field has its laid-out size when it asks to be scrolled into view.
        field.post { field.requestRectangleOnScreen(Rect(0, 0, field.width, field.height), true) }
    }

    /**
     * Saves both forms, checks configuration, marks the library busy, then tests with the resolved
     * configuration.
     */
    private fun testConnection() {
        if (busy) return
        commitFields(); commitNoteFields()
        if (!store.isConfigured()) {
            toast(getString(if (store.source == "note") R.string.sync_use_note_missing else R.string.sync_incomplete)); return
        }
        runningService = "library"; setBusy(true); setStatus(getString(R.string.sync_testing))
        // The result is dropped if the fingerprint changed or fields were edited during the test.
        val testVersion = store.fullFingerprint()
        lifecycleScope.launch {
            val result = SyncScheduler.testConnection(this@SyncActivity, store.resolvedConfig())
            setBusy(false)
            if (testVersion != store.fullFingerprint() || davCredentialsEdited) return@launch
            result.fold(
                onSuccess = { bytes ->
                    val message = if (bytes != null && bytes > 0) getString(R.string.sync_test_ok, DurationFormat.size(bytes)) else getString(R.string.sync_test_ok_unknown)
                    setStatus(message)
                },
                onFailure = { setStatus(getString(R.string.sync_test_fail, it.message ?: "")) }
            )
        }
    }

    /**
     * Same guards as testConnection, then runs a manual sync through the scheduler.
     */
    private fun runSync() {
        if (busy) return
        commitFields(); commitNoteFields()
        if (!store.isConfigured()) {
            toast(getString(if (store.source == "note") R.string.sync_use_note_missing else R.string.sync_incomplete)); return
        }
        runningService = "library"; setBusy(true); setStatus(getString(R.string.sync_running))
        val syncVersion = store.fullFingerprint()
        lifecycleScope.launch {
            val report = SyncScheduler.runManual(this@SyncActivity)
            setBusy(false)
            if (syncVersion != store.fullFingerprint() || davCredentialsEdited) return@launch
            // At most five warnings are listed under the report message, and trailing newlines are
            // trimmed.
            setStatus(buildString {
                append(report.message)
                if (report.warnings.isNotEmpty()) {
                    append('\n')
                    report.warnings.take(5).forEach { append("· ").append(it).append('\n') }
                }
            }.trim())
            showLastSync()
            refreshDavConflicts()
        }
    }

    /**
     * Sets the library channel's feedback and re-renders both channels.
     */
    internal fun setStatus(text: String) { davFeedback = text; renderStatuses() }

    /**
     * A fresh engine on every call, built on the shared database and the current store.
     */
    internal fun davEngine(): DavEngine {
        return DavEngine(this, ShuheDatabase.get(this), store, SyncEngine(this))
    }

    /**
     * Only re-renders; conflicts are loaded when the user opens the list.
     */
    internal fun refreshDavConflicts() {
        renderStatuses()
    }

    /**
     * The target key taken before the load discards the list if the WebDAV target changed
     * meanwhile. An empty list only sets a status message.
     */
    private fun showDavConflicts() {
        lifecycleScope.launch {
            val targetKey = store.targetKey()
            val conflicts = withContext(Dispatchers.IO) { loadDavReviews() }
            if (store.targetKey() != targetKey) return@launch
            if (conflicts.isEmpty()) {
                setStatus("当前没有待处理的 WebDAV 版本")
                return@launch
            }
            // Each row shows the differing fields, or a generic label when none are named.
            val labels = conflicts.map { it.title + " · " + it.differingFields.ifBlank { "版本不同" } }.toTypedArray()
            MaterialAlertDialogBuilder(this@SyncActivity, R.style.Theme_Shuhe_Dialog_Readable)
                .setTitle(R.string.sync_dav_conflicts)
                .setItems(labels) { _, index -> showDavChoice(conflicts[index]) }
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.sync_dav_keep_all_local) { _, _ -> confirmBatchDav(conflicts, false) }
                .setPositiveButton(R.string.sync_dav_take_latest) { _, _ -> confirmBatchDav(conflicts, true) }
                .showWithShuheButtons()
        }
    }

    /**
     * Labels and actions are parallel lists. The first pair keeps local; each candidate adds
     * adopt, then field merge and keep both when they apply. The trailing cancel label has no
     * action, so the bound check ignores it. Example: one highlight candidate with both sides
     * alive and named fields gives four actions and five labels.
     */
    private fun showDavChoice(item: DavEngine.ReviewItem) {
        val labels = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        val keepSummary = if (item.local != null) "保留本机当前内容" else "不采用此远端版本，保留本机不存在状态"
        labels += if (item.local != null) {
            "保留本机 · ${item.localSummary.orEmpty()}"
        } else {
            "不采用此远端版本 · 本机没有这条记录"
        }
        actions += {
            showDavConfirm(
                item,
                selectedRemoteId = null,
                merged = null,
                summary = keepSummary,
            )
        }

        // 本机记录存在且未删除时，才提供合并 / 两条都保留
        val local = item.local
        // org.json isNull is true for a missing key as well as a JSON null, so a record without
        // deletedAt counts as alive.
        val localAlive = local != null && local.isNull("deletedAt")
        item.candidates.forEachIndexed { index, candidate ->
            labels += "采用版本 ${index + 1}（设备 ${candidate.device.take(8)}）· ${candidate.summary}"
            actions += { showDavConfirm(item, candidate.id, null, candidate.summary) }
            val bothAlive = localAlive && candidate.value.isNull("deletedAt")
            if (bothAlive && item.fieldNames.isNotEmpty()) {
                labels += if (item.candidates.size == 1) getString(R.string.note_merge_fields)
                else "逐字段合并（以版本 ${index + 1} 为基准）"
                actions += { showDavMerge(item, candidate) }
            }
            if (item.kind == "highlight" && bothAlive) {
                labels += if (item.candidates.size == 1) getString(R.string.note_keep_both)
                else "两条都保留（采用版本 ${index + 1}）"
                actions += { confirmKeepBothDav(item, candidate) }
            }
        }

        labels += getString(R.string.cancel)
        MaterialAlertDialogBuilder(this, R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle("${item.title} · 差异：${item.differingFields.ifBlank { "内容不同" }}")
            .setItems(labels.toTypedArray()) { _, which ->
                if (which >= 0 && which < actions.size) actions[which]()
            }.showWithShuheButtons()
    }

    /**
     * The confirm button calls resolveDav with the chosen candidate id, or null to keep local, and
     * an optional merged record.
     */
    private fun showDavConfirm(
        item: DavEngine.ReviewItem,
        selectedRemoteId: String?,
        merged: JSONObject?,
        summary: String,
    ) {
        MaterialAlertDialogBuilder(this, R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle("确认处理 ${item.title}")
            .setMessage("将采用：$summary\n\n决议会包含当前全部待审版本，并加入待同步队列。")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                resolveDav(item, selectedRemoteId, merged)
            }
            .showWithShuheButtons()
    }

    /**
     * Without a local record there is nothing to merge; the picked fields come from the candidate
     * and the rest from local.
     */
    private fun showDavMerge(item: DavEngine.ReviewItem, candidate: DavEngine.Candidate) {
        val local = item.local ?: return
        val rows = item.fieldNames.map { name ->
            ConflictMergeDialog.Row(
                key = name,
                label = ConflictMerge.label(name),
                local = ConflictMerge.display(ConflictMerge.value(local, name)),
                remote = ConflictMerge.display(ConflictMerge.value(candidate.value, name)),
            )
        }
        ConflictMergeDialog.show(
            this,
            getString(R.string.note_merge_fields),
            "选择每个字段采用哪一端；未列出的字段保留本机。",
            rows,
            "远端",
        ) { remoteFields ->
            val merged = ConflictMerge.merge(local, candidate.value, remoteFields, item.fieldNames)
            resolveDav(item, candidate.id, merged)
        }
    }

    /**
     * After confirmation keepBothDav copies the local highlight and then resolves to the chosen
     * candidate.
     */
    private fun confirmKeepBothDav(item: DavEngine.ReviewItem, candidate: DavEngine.Candidate) {
        MaterialAlertDialogBuilder(this, R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle(R.string.note_keep_both)
            .setMessage("原记录采用所选远端版本；本机版本复制成一条新划线继续同步，两边内容都保留。")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                lifecycleScope.launch { keepBothDav(item, candidate) }
            }
            .showWithShuheButtons()
    }

    /**
     * The screen becomes busy at confirmation; batchResolveDav clears it on every exit path.
     */
    private fun confirmBatchDav(items: List<DavEngine.ReviewItem>, latestRemote: Boolean) {
        val title = if (latestRemote) R.string.sync_dav_take_latest else R.string.sync_dav_keep_all_local
        val message = if (latestRemote) {
            "将为 ${items.size} 项选择各自最近修改的远端版本（时间只用于这次人工选择）。"
        } else {
            getString(R.string.conflict_batch_confirm, items.size)
        }
        MaterialAlertDialogBuilder(this, R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                if (busy) return@setPositiveButton
                setBusy(true)
                lifecycleScope.launch { batchResolveDav(items, latestRemote) }
            }
            .showWithShuheButtons()
    }

    /**
     * Ignored while busy. The engine call runs on the IO dispatcher; success requests a full sync
     * so the decision is uploaded.
     */
    private fun resolveDav(
        item: DavEngine.ReviewItem,
        selectedRemoteId: String?,
        merged: JSONObject? = null,
    ) {
        if (busy) return
        setBusy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                resolveDavResult(item, selectedRemoteId, merged)
            }
            setBusy(false)
            // An exception and a false result both count as failure; the exception text, if any,
            // is shown.
            val ok = result.getOrDefault(false)
            setStatus(
                if (ok) "版本决议已保存，正在安排同步"
                else "待审版本已变化或无法处理，请刷新后重试：${result.exceptionOrNull()?.message.orEmpty()}",
            )
            if (ok) SyncScheduler.requestFull(this@SyncActivity)
            refreshDavConflicts()
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Goes through the busy setter, so every change re-renders.
     */
    private fun setBusy(value: Boolean) { busy = value }

    /** Runs one note conflict action with the screen busy and shows the message it returns. */
    private suspend fun runConflictAction(before: () -> Unit, action: suspend () -> String) {
        if (busy) return
        runningService = "note"
        setBusy(true)
        before()
        val result = runCatching { action() }
        setBusy(false)
        setNoteStatus(result.getOrElse { getString(R.string.note_upload_failed, it.message ?: "") })
    }

    /** Renders each emitted status, and calls [onStage] whenever a live stage changes, until cancelled. */
    private suspend fun syncStatusLoop(onStage: () -> Unit) = coroutineScope {
        launch { SyncStatusProjection.observe(this@SyncActivity).collect { renderSyncStatus(it) } }
        launch {
            // combine emits whenever either stage flow emits; the values are ignored and only a
            // re-render is triggered.
            combine(SyncStatusProjection.readerStage, SyncStatusProjection.davStage) { _, _ -> }
                .collect { onStage() }
        }
    }

    /** When a WebDAV run this screen did not start ends, shows its result time and the conflicts it left. */
    private suspend fun davBackgroundLoop(webDavBusy: () -> Boolean) {
        var running = false
        SyncStatusProjection.davActivity.collect { active ->
            if (running && active == null && !webDavBusy()) {
                showLastSync()
                refreshDavConflicts()
            }
            running = active != null
        }
    }

    /**
     * Returns the scope key with its parsed records, newest first, or null when edits are pending
     * or no scope exists.
     */
    private suspend fun loadSnapshot(credentialsEdited: Boolean, context: Context, reader: Boolean): Pair<String, List<JSONObject>>? {
        // While credentials are edited no snapshot is taken; the result is null, as when no scope exists.
        if (credentialsEdited) return null
        val scope = SyncDiagnostics.scope(context, reader) ?: return null
        val phase = if (reader) "metrics-reader" else "metrics-dav"
        // Records are stored oldest-last; payloads that fail to parse are skipped.
        val records = ShuheDatabase.get(context).syncPullReceiptDao().records(phase, scope)
            .asReversed()
            .mapNotNull { row -> runCatching { JSONObject(row.payload) }.getOrNull() }
        return scope to records
    }

    /**
     * The scope as it is now, compared with the snapshot's key to detect a change during loading.
     */
    private suspend fun loadCurrentKey(context: Context, reader: Boolean): String? =
        SyncDiagnostics.scope(context, reader)

    /**
     * Loads pending WebDAV reviews through a new engine.
     */
    suspend fun loadDavReviews(): List<DavEngine.ReviewItem> =
        davEngine().reviews()

    /**
     * runCatching also catches a failure to build the client from the resolved configuration.
     */
    internal suspend fun resolveDavResult(item: DavEngine.ReviewItem, chosenId: String?, merged: JSONObject?): Result<Boolean> = runCatching {
        davEngine().resolve(WebDavClient(store.resolvedConfig()), store.resolvedRoot, item, chosenId, merged)
    }

    /**
     * The copy runs on the IO dispatcher; null stops before any resolution, otherwise resolveDav
     * applies the candidate with its own busy guard.
     */
    private suspend fun keepBothDav(item: DavEngine.ReviewItem, candidate: DavEngine.Candidate) {
        val localId = withContext(Dispatchers.IO) { SyncEngine(this@SyncActivity).copyHighlightForConflict(item.key) }
        if (localId == null) {
            setStatus("无法复制本机划线，请刷新后重试")
            return
        }
        resolveDav(item, candidate.id, null)
    }

    /**
     * One client serves the batch; a failure to build it clears busy and reports.
     */
    private suspend fun batchResolveDav(items: List<DavEngine.ReviewItem>, latestRemote: Boolean) {
        val client = try {
            WebDavClient(store.resolvedConfig())
        } catch (e: Exception) {
            setBusy(false)
            setStatus("待审版本已变化或无法处理，请刷新后重试：${e.message.orEmpty()}")
            return
        }
        // Pair of (resolved count, count that could not be resolved any more)
        val result = withContext(Dispatchers.IO) {
            var handled = 0
            var changed = 0
            items.forEach { item ->
                val remote = if (latestRemote) item.candidates.maxByOrNull { it.value.optLong("updatedAt") } else null
                if (latestRemote && remote == null) {
                    changed++
                    return@forEach
                }
                // Each item gets a fresh engine; a thrown error counts as changed. Example: five
                // items with three resolved gives three handled and two changed.
                val ok = runCatching { davEngine().resolve(client, store.resolvedRoot, item, remote?.id) }.getOrDefault(false)
                if (ok) handled++ else changed++
            }
            handled to changed
        }
        setBusy(false)
        setStatus(
            if (result.second == 0) "已处理 ${result.first} 项冲突"
            else "已处理 ${result.first} 项，${result.second} 项状态已变化，请刷新后重试"
        )
        refreshDavConflicts()
        // A full sync is requested only when at least one item was resolved.
        if (result.first > 0) SyncScheduler.requestFull(this)
    }

    /**
     * The engine returns resolved and still-unresolved counts; any remainder needs a choice per
     * item.
     */
    internal suspend fun confirmBatchNoteSync(keepCloud: Boolean) {
        val result = ReaderSyncEngine.resolveAllConflicts(this, keepCloud)
        setNoteStatus(
            if (result.second == 0) "已处理 ${result.first} 项冲突"
            else "已处理 ${result.first} 项，仍有 ${result.second} 项需要单独选择"
        )
        refreshNoteIssues()
    }

    /**
     * Keeps both versions for one item and reports whether the conflict still matched.
     */
    internal suspend fun confirmKeepBothSync(item: ReaderSyncEngine.BlockedItem) {
        val result = ReaderSyncEngine.keepBoth(this, item.id, item.revision, item.serverVersion)
        setNoteStatus(
            if (result) "已保留两条划线"
            else "冲突状态已变化，请刷新后重试"
        )
        refreshNoteIssues()
    }

    /**
     * Stops the upload using the revision alone; false means the state changed.
     */
    internal suspend fun stopUploadItem(item: ReaderSyncEngine.BlockedItem) {
        val stopped = ReaderSyncEngine.stopUpload(this, item.id, item.revision)
        setNoteStatus(if (stopped) "已停止此项上报" else "冲突状态已变化，请刷新后重试")
        refreshNoteIssues()
    }

    /**
     * The set holds the fields that keep their local value; the etag lets the engine refuse a
     * changed cloud record.
     */
    private suspend fun applyMetadataMerge(item: ReaderSyncEngine.BlockedItem, useLocal: Set<String>) {
        val resolved = ReaderSyncEngine.resolveMetadataMerged(
            this,
            item.id,
            useLocal,
            item.revision,
            item.metadataEtag,
        )
        setNoteStatus(
            if (resolved) "已按所选字段合并书目"
            else "冲突状态已变化，请刷新后重试"
        )
        refreshNoteIssues()
    }

    /**
     * The set holds the fields taken from the cloud; the other fields keep the local value.
     */
    private suspend fun applyNoteMerge(item: ReaderSyncEngine.BlockedItem, remoteFields: Set<String>) {
        val resolved = ReaderSyncEngine.resolveHighlightMerged(
            this,
            item.id,
            remoteFields,
            item.revision,
            item.serverVersion,
        )
        setNoteStatus(
            if (resolved) "已按所选字段合并并重新上报"
            else "冲突状态已变化，请刷新后重试"
        )
        refreshNoteIssues()
    }

    companion object {
        const val EXTRA_SERVICE = "service"
        const val SERVICE_LIBRARY = "library"
        const val SERVICE_NOTE = "note"
        private const val STATE_SERVICE = "activeService"
        /**
         * A null service puts a null extra, which onCreate reads as absent, so the note tab opens.
         */
        fun intent(context: Context, service: String? = null): Intent =
            Intent(context, SyncActivity::class.java).putExtra(EXTRA_SERVICE, service)
    }
}
