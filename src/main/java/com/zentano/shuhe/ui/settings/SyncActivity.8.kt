package com.zentano.shuhe.ui.settings

import android.graphics.Rect
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.databinding.ActivitySyncBinding
import com.zentano.shuhe.sync.DavEngine
import com.zentano.shuhe.sync.SyncEngine
import com.zentano.shuhe.sync.SyncScheduler
import com.zentano.shuhe.sync.SyncStatusProjection
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.showWithShuheButtons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part of the SyncActivity class. This part holds the status dialogs,
// the field focus helper, the connection test and manual sync actions, the WebDAV engine
// factory and the WebDAV conflict dialog. Members used here but declared in other parts:
//   internal fun setBusy(value: Boolean)
//   private fun showLastSync()
//   private fun selectService(service: String)
//   private fun commitFields()
//   private fun commitNoteFields()
//   private fun showNoteIssues()
//   internal fun renderStatuses()
//   private fun feedbackFor(note: Boolean, channel: SyncStatusProjection.Channel?): String
//   private fun safeMessage(text: String): String
//   private fun showDavChoice(item: DavEngine.ReviewItem)
//   private fun confirmBatchDav(list: List<DavEngine.ReviewItem>, latestRemote: Boolean)
//   private fun toast(msg: String)
class SyncActivity : DisplayActivity() {

    private lateinit var binding: ActivitySyncBinding
    private lateinit var store: SyncStore
    private var busy = false
    private var davCredentialsEdited = false
    private var runningService: String? = null
    private var syncStatus: SyncStatusProjection.Snapshot? = null
    private var activeService = "note"

    private fun showStatusDetails(note: Boolean) {
        val status = syncStatus
        // note selects the reader channel, otherwise the WebDAV channel; both are null before a
        // snapshot exists.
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
        // With the note source stored, switch to the note service first so the note token field is
        // chosen.
        if (activeService == "library" && store.source == "note") selectService("note")
        val field: EditText = if (activeService == "note") binding.editNoteToken
        else if (binding.editUrl.text.isBlank()) binding.editUrl
        else if (binding.editAccount.text.isBlank()) binding.editAccount
        else if (binding.editPassword.text.isBlank()) binding.editPassword
        else binding.editUrl
        field.requestFocus()
        // Posted so it runs after layout, when width and height are measured; immediate = true
        // skips the smooth scroll.
        field.post { field.requestRectangleOnScreen(Rect(0, 0, field.width, field.height), true) }
    }

    private fun testConnection() {
        if (busy) return
        // Commit before isConfigured() so the check and the fingerprint see the values currently
        // typed.
        commitFields(); commitNoteFields()
        if (!store.isConfigured()) {
            toast(getString(if (store.source == "note") R.string.sync_use_note_missing else R.string.sync_incomplete)); return
        }
        runningService = "library"; setBusy(true); setStatus(getString(R.string.sync_testing))
        val testVersion = store.fullFingerprint()
        lifecycleScope.launch {
            val result = SyncScheduler.testConnection(this@SyncActivity, store.resolvedConfig())
            setBusy(false)
            // Drop the result if the configuration changed or WebDAV credentials were edited while
            // the test ran, so a stale outcome never overwrites the status. Busy is cleared first,
            // even when the result is dropped.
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
            // Same guard as in the connection test: a sync started under an older configuration
            // must not report into the current one.
            if (syncVersion != store.fullFingerprint() || davCredentialsEdited) return@launch
            setStatus(buildString {
                append(report.message)
                if (report.warnings.isNotEmpty()) {
                    append('\n')
                    // At most five warnings are listed; trim() removes the trailing newline.
                    report.warnings.take(5).forEach { append("· ").append(it).append('\n') }
                }
            }.trim())
            showLastSync()
            refreshDavConflicts()
        }
    }

    /**
     * The text is stored, not drawn here; renderStatuses() shows it.
     */
    internal fun setStatus(text: String) { davFeedback = text; renderStatuses() }
    private var davFeedback = ""

    internal fun davEngine(): DavEngine {
        val app = this
        return DavEngine(this, ShuheDatabase.get(app), store, SyncEngine(app))
    }

    internal fun refreshDavConflicts() {
        renderStatuses()
    }

    private fun showDavConflicts() {
        lifecycleScope.launch {
            val targetKey = store.targetKey()
            val conflicts = withContext(Dispatchers.IO) { davEngine().listConflicts() }
            // The target may change while conflicts load off the main thread; in that case the
            // list belongs to another target and is dropped.
            if (store.targetKey() != targetKey) return@launch
            if (conflicts.isEmpty()) {
                setStatus("当前没有待处理的 WebDAV 版本")
                return@launch
            }
            // Labels keep the order of conflicts, so the clicked index selects the matching item.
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

}
