package com.zentano.shuhe.ui.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.method.KeyListener
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ActivitySyncBinding
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.ReaderSyncScheduler
import com.zentano.shuhe.sync.SyncScheduler
import com.zentano.shuhe.sync.SyncStatusProjection
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.DisplayActivity
import kotlinx.coroutines.launch

class SyncActivity : DisplayActivity() {
    private lateinit var binding: ActivitySyncBinding
    internal lateinit var store: SyncStore
    private var customUrlKeyListener: KeyListener? = null
    private lateinit var noteStore: NoteStore
    internal var busy = false
        set(value) {
            field = value
            // The setter can run before onCreate inflates the binding; the flag is still stored
            // and the UI picks it up once built.
            if (::binding.isInitialized) {
                binding.sourceNote.isEnabled = !value
                binding.sourceCustom.isEnabled = !value
                // Going busy closes any open diagnostics dialog and drops its scope.
                if (value) {
                    diagnosticsDialog?.dismiss()
                    diagnosticsScope = null
                }
                updateActionAvailability()
                renderStatuses()
            }
        }
    private var davCredentialsEdited = false
    private var noteCredentialsEdited = false
    private var davFeedback = ""
    private var noteFeedback = ""
    private var noteIssueDetail = ""
    private var activeService = SERVICE_NOTE
    private var runningService: String? = null
    private var initialWebDavFingerprint = ""
    private var initialWebDavEnabled = false
    private var diagnosticsDialog: AlertDialog? = null
    private var diagnosticsRequest = 0L
    private var diagnosticsScope: Pair<Boolean, String>? = null
    private var syncStatus: SyncStatusProjection.Snapshot? = null
    private val diagnosticsPreferences by lazy { listOf("note", "webdav").map { getSharedPreferences(it, MODE_PRIVATE) } }
    private val diagnosticsPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        runOnUiThread {
            if (::binding.isInitialized && !isDestroyed) {
                diagnosticsDialog?.dismiss()
                diagnosticsScope = null
                renderDiagnostics()
            }
        }
    }
    override fun onDestroy() {
        diagnosticsPreferences.forEach { it.unregisterOnSharedPreferenceChangeListener(diagnosticsPreferenceListener) }
        diagnosticsDialog?.dismiss()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySyncBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyImmersiveSystemBars(binding.root, true)

        store = SyncStore(this)
        noteStore = NoteStore(this)
        // The URL field's key listener is saved before loadIntoUi renders the source fields.
        customUrlKeyListener = binding.editUrl.keyListener
        // A null key listener stops keyboard editing of the note URL.
        binding.editNoteUrl.keyListener = null
        initialWebDavFingerprint = store.fullFingerprint()
        initialWebDavEnabled = store.enabled
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        loadIntoUi()
        // A saved tab wins over the intent extra; any value other than the two known services is
        // ignored, falling back to note.
        val saved = savedInstanceState?.getString(STATE_SERVICE)?.takeIf { it == SERVICE_LIBRARY || it == SERVICE_NOTE }
        val opened = intent.getStringExtra(EXTRA_SERVICE)?.takeIf { it == SERVICE_LIBRARY || it == SERVICE_NOTE }
        activeService = saved ?: opened ?: SERVICE_NOTE
        setupTabs()
        renderContent()
        setupTogglesAndScope()
        setupActions()
        // Registered only after the UI is built, so the callback finds a ready binding.
        diagnosticsPreferences.forEach { it.registerOnSharedPreferenceChangeListener(diagnosticsPreferenceListener) }
        // Both loops run only while started and restart on each return to the foreground.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { syncStatusLoop { renderStatuses() } } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { davBackgroundLoop(webDavBusy = { busy }) } }
    }

    override fun onResume() {
        super.onResume()
        refreshNoteIssues()
        refreshDavConflicts()
    }

    override fun onPause() {
        // Edits are written to the stores first, so the fingerprint and enabled flags below
        // reflect what is on screen.
        commitFields()
        commitNoteFields()
        val fingerprint = store.fullFingerprint()
        // Request a full sync only when sync is on and it was off at the last baseline or its
        // settings fingerprint changed. The baseline is then reset, so a later pause with no new
        // edits does not request again.
        if (store.enabled && (!initialWebDavEnabled || fingerprint != initialWebDavFingerprint)) SyncScheduler.requestFull(this)
        initialWebDavFingerprint = fingerprint
        initialWebDavEnabled = store.enabled
        if (noteStore.enabled) ReaderSyncScheduler.request(this)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        commitFields()
        commitNoteFields()
        outState.putString(STATE_SERVICE, activeService)
        super.onSaveInstanceState(outState)
    }

    private fun loadIntoUi() {
        binding.editNoteUrl.setText(noteStore.endpoint)
        binding.editUrl.setText(store.url)
        binding.editAccount.setText(store.username)
        binding.editPassword.setText(store.loadPassword())
        binding.editRoot.setText(store.root)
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

    private fun showLastSync() = showSuccessTime(binding.txtLastResult, store.lastSyncAt)

    companion object {
        const val EXTRA_SERVICE = "service"
        const val SERVICE_LIBRARY = "library"
        const val SERVICE_NOTE = "note"
        private const val STATE_SERVICE = "activeService"
        // A null service still adds the extra, and onCreate then falls back to note.
        fun intent(context: Context, service: String? = null): Intent =
            Intent(context, SyncActivity::class.java).putExtra(EXTRA_SERVICE, service)
    }
}
