package com.zentano.shuhe.ui.settings

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ActivitySyncBinding
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.ReaderSyncEngine
import com.zentano.shuhe.sync.SyncStatusProjection
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.showWithShuheButtons
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class SyncActivity : DisplayActivity() {

    private lateinit var binding: ActivitySyncBinding

    private lateinit var noteStore: NoteStore

    internal lateinit var store: SyncStore

    private var busy = false
    /**
     * Any value other than "note" selects the WebDAV channel.
     */
    private var activeService = "note"
    private var noteFeedback = ""

    private var davFeedback = ""

    private var davCredentialsEdited = false

    private var noteCredentialsEdited = false

    private var syncStatus: SyncStatusProjection.Snapshot? = null

    private fun adoptNoteCloud(item: ReaderSyncEngine.BlockedItem) {
        lifecycleScope.launch {
            // Revision and server version come from the listed item; a false result means the
            // conflict changed since the list was loaded.
            val result = ReaderSyncEngine.adoptCloud(
                this@SyncActivity, item.id, item.revision, item.serverVersion,
            )
            setNoteStatus(
                if (result) "已采用云端版本到本机" else "冲突状态已变化，请刷新后重试",
            )
            // The list is reloaded after both success and failure so the shown items match the
            // stored state.
            refreshNoteIssues()
        }
    }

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

    private fun resolveNoteMetadataConflict(item: ReaderSyncEngine.BlockedItem, keepCloud: Boolean) {
        lifecycleScope.launch {
            // Metadata conflicts are matched by metadataEtag rather than serverVersion.
            val result = ReaderSyncEngine.resolveMetadataConflict(
                this@SyncActivity, item.id, keepCloud, item.revision, item.metadataEtag,
            )
            setNoteStatus(if (result) "已处理书目冲突" else "冲突状态已变化，请刷新后重试")
            refreshNoteIssues()
        }
    }

    private fun resolveNoteConflict(item: ReaderSyncEngine.BlockedItem, keepCloud: Boolean) {
        lifecycleScope.launch {
            val result = ReaderSyncEngine.resolveConflict(
                this@SyncActivity, item.id, keepCloud, item.revision, item.serverVersion,
            )
            setNoteStatus(if (result) "已处理；本地划线保持不变" else "冲突状态已变化，请刷新后重试")
            refreshNoteIssues()
        }
    }

    private fun retryNoteItem(id: Long) {
        lifecycleScope.launch {
            val ok = ReaderSyncEngine.retryBlocked(this@SyncActivity, id)
            setNoteStatus(if (ok) "已重新加入待上传队列" else "该记录不能重试，请刷新查看")
            refreshNoteIssues()
        }
    }

    private fun setNoteStatus(text: String) {
        noteFeedback = text
        renderStatuses()
    }

    private fun showNoteLast() {
        showSuccessTime(binding.txtNoteLast, noteStore.lastUploadAt)
    }

    /**
     * A timestamp of zero or less means no successful sync: the text is emptied and the view
     * hidden.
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

    internal fun renderSyncStatus(status: SyncStatusProjection.Snapshot) {
        val previous = syncStatus
        // Status messages are cleared only when a previous snapshot exists and no action is
        // running, so the first snapshot and updates during an action keep the current message.
        if (!busy && previous != null) {
            // Each channel's message is cleared only when that channel's own state changed.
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
            // WebDAV status is also hidden while note credentials are edited if the stored source
            // is "note".
            davCredentialsEdited || (store.source == "note" && noteCredentialsEdited)
        }
        if (pendingUnsaved) return null
        return if (activeService == "note") syncStatus?.reader else syncStatus?.dav
    }

    private fun onDavCredentialsEdited() {
        // Fields are compared with the stored values, so typing a field back to its saved value
        // clears the flag.
        davCredentialsEdited = binding.editUrl.text.toString() != store.url ||
            binding.editAccount.text.toString() != store.username ||
            binding.editPassword.text.toString() != store.loadPassword() ||
            binding.editRoot.text.toString() != store.root
        // A stale WebDAV message would describe credentials that are no longer shown.
        if (davCredentialsEdited) davFeedback = ""
        updateActionAvailability()
        renderStatuses()
    }
}
