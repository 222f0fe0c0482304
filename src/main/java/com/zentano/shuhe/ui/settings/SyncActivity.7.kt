package com.zentano.shuhe.ui.settings

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ActivitySyncBinding
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.SyncDiagnostics
import com.zentano.shuhe.sync.SyncStatusProjection
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.DisplayActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SyncActivity : DisplayActivity() {

    private lateinit var binding: ActivitySyncBinding
    private lateinit var noteStore: NoteStore
    internal lateinit var store: SyncStore
    private var busy = false
    private var noteCredentialsEdited = false
    private var davCredentialsEdited = false
    private var syncStatus: SyncStatusProjection.Snapshot? = null
    private var noteIssueDetail = ""
    private var noteFeedback = ""
    private var davFeedback = ""
    private var runningService: String? = null
    private var diagnosticsDialog: AlertDialog? = null
    private var diagnosticsScope: Pair<Boolean, String?>? = null
    private var diagnosticsRequest = 0L
    internal fun renderStatuses() {
        // note = true renders the note channel, false the library (WebDAV) channel
        fun renderChannel(note: Boolean) {
            // When the library source is "note", edits to the note credentials also make the
            // library channel count as edited.
            val channelEdited = if (note) noteCredentialsEdited else (davCredentialsEdited || (store.source == "note") && noteCredentialsEdited)
            // An edited channel ignores the stored status, since that reflects the old
            // credentials.
            val channelStatus = if (channelEdited) null else if (note) syncStatus?.reader else syncStatus?.dav
            val notRunning = if (note) !noteStore.enabled else !store.enabled
            val feedback = if (channelEdited || notRunning) "" else feedbackFor(note, channelStatus)
            val serviceRunning = busy && runningService == if (note) "note" else "library"
            val liveStage = (if (note) SyncStatusProjection.readerStage else SyncStatusProjection.davStage).value
            if (liveStage != null) diagnosticsDialog?.dismiss().also { diagnosticsScope = null }
            // Precedence: live stage, then feedback while running, then stored message, then a
            // fallback text.
            val status = if (liveStage != null) "${getString(R.string.sync_running)} ${liveStage.displayText}"
            else if (serviceRunning && feedback.isNotBlank()) SyncUiMessage.summary(safeMessage(feedback))
            else channelStatus?.message ?: when { notRunning -> "同步已暂停"; channelEdited -> "配置已修改"; feedback.isNotBlank() -> "同步需要留意"; else -> "尚未同步" }
            val statusView = if (note) binding.txtNoteStatus else binding.txtStatus
            statusView.apply { text = status; visibility = View.VISIBLE }
            val feedbackView = if (note) binding.txtNoteFeedback else binding.txtDavFeedback
            val feedbackText = SyncUiMessage.summary(safeMessage(feedback))
            feedbackView.text = feedbackText
            // Feedback is hidden while running or when it repeats the status text.
            feedbackView.visibility = if (!serviceRunning && feedbackText.isNotBlank() && feedbackText != statusView.text.toString()) View.VISIBLE else View.GONE
            val details = if (note) binding.btnNoteDetails else binding.btnDavDetails
            details.visibility = if (serviceRunning || feedback.isBlank() || channelStatus?.action == SyncStatusProjection.Action.INSPECT) View.GONE else View.VISIBLE
            val lastView = if (note) binding.txtNoteLast else binding.txtLastResult
            showSuccessTime(lastView, if (note) noteStore.lastUploadAt else store.lastSyncAt)
            if (channelEdited || busy || liveStage != null) lastView.visibility = View.GONE
        }
        renderChannel(true); renderChannel(false); renderDiagnostics()
    }

    private fun renderDiagnostics() {
        // Each call bumps the counter so a slower earlier load can tell it is stale and drop its
        // result instead of overwriting this one.
        val request = ++diagnosticsRequest
        // Both history buttons start hidden and reappear only if this load survives every check
        // below.
        binding.btnNoteHistory.visibility = View.GONE
        binding.btnDavHistory.visibility = View.GONE
        if (busy || SyncStatusProjection.readerStage.value != null || SyncStatusProjection.davStage.value != null) return
        lifecycleScope.launch {
            listOf(true, false).forEach { note ->
                val config = if (note) noteCredentialsEdited else davCredentialsEdited || store.source == "note" && noteCredentialsEdited
                val diagnostics = withContext(Dispatchers.IO) { loadSnapshot(config, this@SyncActivity, note) }
                // State can change while the IO work runs, so busy, live stages, staleness and
                // destruction are checked again after each switch back.
                val currentKey = if (request != diagnosticsRequest || isDestroyed || busy || SyncStatusProjection.readerStage.value != null || SyncStatusProjection.davStage.value != null) return@launch else withContext(Dispatchers.IO) { loadCurrentKey(this@SyncActivity, note) }
                if (request != diagnosticsRequest || isDestroyed || busy || SyncStatusProjection.readerStage.value != null || SyncStatusProjection.davStage.value != null) return@launch
                // A key counts only when credentials are unedited and it still matches the current
                // key; otherwise the button stays hidden.
                val key = diagnostics?.first.takeIf { !config && it == currentKey }; val events = diagnostics?.second.orEmpty()
                // An open dialog for this channel whose key no longer matches is closed, so it
                // never shows records for another key.
                if (diagnosticsScope?.first == note && diagnosticsScope?.second != key) diagnosticsDialog?.dismiss().also { diagnosticsScope = null }
                // return@forEach moves on to the other channel; return@launch would skip it.
                if (key == null || events.isEmpty()) return@forEach
                if (busy || SyncStatusProjection.readerStage.value != null || SyncStatusProjection.davStage.value != null) return@launch
                (if (note) binding.btnNoteHistory else binding.btnDavHistory).apply {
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

    private fun feedbackFor(note: Boolean, channel: SyncStatusProjection.Channel?): String {
        val feedback = if (note) noteFeedback else davFeedback
        if (feedback.isNotBlank()) return feedback
        // A channel that exists and has not FAILED shows no stored error.
        return if (channel != null && channel.state != SyncStatusProjection.State.FAILED) ""
        else if (note) noteStore.lastError.ifBlank { noteIssueDetail }
        else store.currentError
    }

    /**
     * Both the edit-field values and the saved secrets are passed, since they can differ while
     * editing.
     */
    private fun safeMessage(message: String): String = SyncUiMessage.safe(message, listOf(binding.editNoteToken.text.toString(), binding.editPassword.text.toString(), noteStore.loadToken(), store.loadPassword()))
}
