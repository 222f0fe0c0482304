package com.zentano.shuhe.ui.settings

import android.text.method.KeyListener
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ActivitySyncBinding
import com.zentano.shuhe.sync.CoReadingScheduler
import com.zentano.shuhe.sync.DavSource
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.ReaderTargets
import com.zentano.shuhe.sync.SyncStatusProjection
import com.zentano.shuhe.sync.SyncStatusProjection.Action as SyncAction
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.showWithShuheButtons

class SyncActivity : DisplayActivity() {
    private lateinit var binding: ActivitySyncBinding
    internal lateinit var store: SyncStore
    private lateinit var noteStore: NoteStore
    private var busy = false
    private var activeService = "note"
    private var davFeedback = ""
    private var syncStatus: SyncStatusProjection.Snapshot? = null
    private var davCredentialsEdited = false
    private var customUrlKeyListener: KeyListener? = null

    private fun updateActionAvailability() {
        val enabled = if (activeService == "library") store.enabled else noteStore.enabled
        // Only the fields of the active service decide whether it is ready to run.
        val activeReady =
            if (activeService == "library") {
                // Library sync on the "note" source reuses the note endpoint and token; only the
                // custom source needs URL, account and password.
                if (store.source == "note") noteDavUrl() != null && binding.editNoteToken.text.isNotBlank()
                else binding.editUrl.text.isNotBlank() && binding.editAccount.text.isNotBlank() && binding.editPassword.text.isNotBlank()
            } else {
                ReaderTargets.normalize(noteStore.endpoint) != null && binding.editNoteToken.text.isNotBlank()
            }

        enableActions(listOf(binding.btnTest), activeReady && enabled && !busy)

        val channel = activeStatus()
        binding.btnSync.text = when (channel?.action) {
            // With ENTER_TOKEN, the note token is what is missing when either the note service or
            // the "note" source is active; otherwise the custom fields are incomplete.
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
        val channelReady =
            when (channel?.action) {
                // These actions open configuration or dialogs, so they need only the service
                // enabled and idle, not a complete configuration.
                SyncAction.ENTER_TOKEN, SyncAction.ENABLE, SyncAction.VIEW_ISSUES,
                SyncAction.VIEW_DETAILS, SyncAction.CHECK_CLOUD_POSITION -> enabled && !busy
                // Waiting states keep the button disabled; the click handler also ignores them.
                SyncAction.WAIT_NETWORK, SyncAction.WAIT_STORAGE -> false
                else -> activeReady && enabled && !busy
            }
        enableActions(listOf(binding.btnSync), channelReady)
        // The conflict buttons stay hidden here; issues are reached through btnSync's VIEW_ISSUES
        // action.
        binding.btnNoteConflicts.isVisible = false
        binding.btnDavConflicts.isVisible = false
    }

    private fun enableActions(buttons: List<TextView>, ready: Boolean) {
        buttons.forEach { button ->
            button.isEnabled = ready
            button.alpha = if (ready) 1f else 0.4f
        }
    }

    private fun setupActions() {
        binding.btnTest.setOnClickListener { testConnection() }
        binding.btnSync.setOnClickListener {
            when (activeStatus()?.action) {
                SyncAction.ENTER_TOKEN -> focusConfiguration()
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

    private fun noteDavUrl(): String? =
        ReaderTargets.normalize(noteStore.endpoint)?.let(DavSource::noteUrl)

    private fun selectDavSource(source: String) {
        if (busy) return
        // Reselecting the current source only re-syncs the radio buttons with the store.
        if (store.source == source) {
            renderSourceSelection()
            return
        }
        // Must run before store.source changes: commitFields saves only while the source is still
        // "custom", so typed custom values are kept when leaving it.
        commitFields()
        store.source = source
        // Clears the URL so the custom field opens empty instead of keeping an earlier value.
        if (source == "custom") store.url = ""
        renderSourceFields()
        davFeedback = ""
        davCredentialsEdited = false
        // The old status describes the previous source, so it is dropped and re-rendered.
        syncStatus = null
        renderStatuses()
        updateActionAvailability()
        refreshDavConflicts()
    }

    private fun renderSourceFields() {
        val custom = store.source == "custom"
        renderSourceSelection()
        binding.editUrl.setText(if (custom) store.url else noteDavUrl().orEmpty())
        // A null key listener makes the derived note URL read-only; the saved listener restores
        // editing for "custom".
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

    private fun togglePasswordVisibility(field: EditText) {
        field.transformationMethod =
            if (field.transformationMethod is PasswordTransformationMethod) null
            else PasswordTransformationMethod.getInstance()
        // Puts the caret at the end of the text after the transformation changes.
        field.setSelection(field.text.length)
    }

    private fun commitFields() {
        // Only the custom source keeps its own fields; the note source derives its URL from
        // noteStore.
        if (store.source != "custom") return
        store.url = binding.editUrl.text.toString()
        store.username = binding.editAccount.text.toString()
        store.savePassword(binding.editPassword.text.toString())
        store.root = binding.editRoot.text.toString()
        // The status is invalidated only when credentials were actually edited.
        if (davCredentialsEdited) syncStatus = null
        davCredentialsEdited = false
        CoReadingScheduler.requestDavProfile(this)
    }

}
