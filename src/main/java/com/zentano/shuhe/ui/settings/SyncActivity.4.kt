package com.zentano.shuhe.ui.settings

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ActivitySyncBinding
import com.zentano.shuhe.sync.CoReadingScheduler
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.ReaderSyncEngine
import com.zentano.shuhe.sync.ReaderSyncScheduler
import com.zentano.shuhe.sync.ReaderTargets
import com.zentano.shuhe.sync.SyncStatusProjection
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.showWithShuheButtons
import kotlinx.coroutines.launch

class SyncActivity : DisplayActivity() {
    private lateinit var binding: ActivitySyncBinding
    private var busy: Boolean = false
    private var noteCredentialsEdited: Boolean = false
    private lateinit var noteStore: NoteStore
    private var runningService: String? = null
    lateinit var store: SyncStore
    private var syncStatus: SyncStatusProjection.Snapshot? = null
    private var noteIssueDetail: String = ""
    private var noteFeedback: String = ""

    private fun clearNoteStatus() {
        noteFeedback = ""
        renderStatuses()
    }

    private fun commitNoteFields() {
        // The saved token is read before and after saving so the cleanup below runs only when the
        // stored token actually changes.
        val oldIdentity = noteStore.loadToken()
        noteStore.saveToken(binding.editNoteToken.text.toString())
        if (oldIdentity != noteStore.loadToken()) {
            // A new token invalidates the old error, issue detail and status snapshot, so all are
            // cleared together.
            noteStore.setLastError("")
            noteIssueDetail = ""
            showNoteLast()
            syncStatus = null
            noteCredentialsEdited = false
            clearNoteStatus()
        }
        // Runs even when the token is unchanged.
        CoReadingScheduler.requestDavProfile(this@SyncActivity)
    }

    private fun hideNoteStatusIfCredentialsEdited() {
        // True while the field holds a token that has not been saved, so status from the saved
        // token is hidden.
        noteCredentialsEdited = binding.editNoteToken.text.toString() !=
            noteStore.loadToken()
        if (noteCredentialsEdited) {
            clearNoteStatus()
        }
        updateActionAvailability()
    }

    private fun uploadNotes() {
        // The field is saved first so the checks below see the token being used.
        commitNoteFields()
        if (!noteStore.isConfigured()) {
            toast(getString(R.string.note_incomplete)); return
        }
        if (!noteStore.enabled) {
            toast(getString(R.string.note_disabled)); return
        }
        // When offline, the run is handed to the scheduler instead, and this happens even while
        // another run is busy.
        if (!ReaderSyncScheduler.hasNetwork(this)) {
            setNoteStatus("当前离线，阅读记录已保存在本机，联网后会自动重试")
            ReaderSyncScheduler.request(this)
            return
        }
        if (busy) return
        runningService = "note"
        setBusy(true)
        setNoteStatus(getString(R.string.note_uploading))
        // Target and token are captured so a result that finishes after either changes is dropped.
        val target = ReaderTargets.configured(this)
        val identity = binding.editNoteToken.text.toString()
        lifecycleScope.launch {
            // runCatching turns a thrown failure into a status message instead of crashing the
            // coroutine.
            val result = runCatching { ReaderSyncEngine.drain(this@SyncActivity, true, true) }
            // Busy is cleared before the stale check, so a dropped result still releases the
            // buttons.
            setBusy(false)
            // Drop the result if the target or token changed while the upload ran.
            if (ReaderTargets.configured(this@SyncActivity) != target ||
                binding.editNoteToken.text.toString() != identity
            ) return@launch
            // A failure with no message still shows the failure text, with an empty detail.
            val r = result.getOrElse { setNoteStatus(getString(R.string.note_upload_failed, it.message ?: "")); showNoteLast(); refreshNoteIssues(); return@launch }
            setNoteStatus(r); showNoteLast(); refreshNoteIssues()
        }
    }

    fun refreshNoteIssues() {
        val target = ReaderTargets.configured(this)
        val identity = binding.editNoteToken.text.toString()
        lifecycleScope.launch {
            val issue = ReaderSyncEngine.identityIssue(this@SyncActivity)
            if (ReaderTargets.configured(this@SyncActivity) != target ||
                binding.editNoteToken.text.toString() != identity
            ) return@launch
            // When sync is disabled, only the conflict button is hidden, and the previous issue
            // detail is kept.
            if (!noteStore.enabled) {
                binding.btnNoteConflicts.visibility = View.GONE
                return@launch
            }
            noteIssueDetail = issue.orEmpty()
            renderStatuses()
        }
    }

    private fun showNoteIssues() {
        lifecycleScope.launch {
            val items = ReaderSyncEngine.blockedForCurrent(this@SyncActivity)
            // An empty list opens no dialog.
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
                    // Non-conflict items show their reason, and offer a retry only when the item
                    // allows it.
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
            // Bulk keep-cloud and keep-local buttons appear only when at least one item is a real
            // conflict.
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

    private fun confirmBatchNote(count: Int, keepCloud: Boolean) {
        // Bulk resolution asks for confirmation first and shows how many conflicts it affects.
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
                    // The last-run info and issue list are reloaded after the bulk action so
                    // resolved items disappear.
                    showNoteLast(); refreshNoteIssues()
                }
            }
            .showWithShuheButtons()
    }

    companion object {
        /**
         * A null service still adds the "service" extra, with a null value.
         */
        fun intent(context: Context, service: String? = null) =
            Intent(context, SyncActivity::class.java).putExtra("service", service)
    }
}
