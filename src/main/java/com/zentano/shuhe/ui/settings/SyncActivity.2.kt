package com.zentano.shuhe.ui.settings

import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import com.zentano.shuhe.databinding.ActivitySyncBinding
import com.zentano.shuhe.sync.NoteStore
import com.zentano.shuhe.sync.ReaderSyncScheduler
import com.zentano.shuhe.sync.SyncOptions
import com.zentano.shuhe.sync.SyncStore
import com.zentano.shuhe.ui.DisplayActivity

class SyncActivity : DisplayActivity() {
    private lateinit var store: SyncStore
    private lateinit var noteStore: NoteStore
    private lateinit var binding: ActivitySyncBinding
    private var activeService = "note"

    private fun setupTogglesAndScope() {
        binding.switchEnabled.setOnCheckedChangeListener { _, checked ->
            commitFields()
            // Pending field edits are committed before the enabled flag changes, and the view is
            // re-rendered afterwards.
            store.setEnabled(checked)
            renderContent()
        }
        binding.chipBooks.setOnCheckedChangeListener { _, _ -> saveOptions() }
        binding.chipProgress.setOnCheckedChangeListener { _, _ -> saveOptions() }
        binding.chipHighlights.setOnCheckedChangeListener { _, _ -> saveOptions() }
        binding.chipLog.setOnCheckedChangeListener { _, _ -> saveOptions() }
        binding.switchTypography.setOnCheckedChangeListener { _, _ -> saveOptions() }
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
        binding.editNoteToken.doAfterTextChanged {
            updateActionAvailability()
            hideNoteStatusIfCredentialsEdited()
        }
        binding.switchNoteEnabled.setOnCheckedChangeListener { _, checked ->
            commitNoteFields()
            noteStore.setEnabled(checked)
            // Polling is updated only after the new enabled flag has been stored.
            ReaderSyncScheduler.updatePolling(this)
            renderContent()
            // Hiding the conflicts button is only done on disable; re-enabling does not bring it
            // back here.
            if (!checked) binding.btnNoteConflicts.visibility = View.GONE
        }
        binding.sourceNote.setOnClickListener { selectDavSource("note") }
        binding.sourceCustom.setOnClickListener { selectDavSource("custom") }
    }

    /**
     * Every chip change writes a full snapshot of all five toggles.
     */
    private fun saveOptions() {
        store.setOptions(
            SyncOptions(
                books = binding.chipBooks.isChecked,
                highlights = binding.chipHighlights.isChecked,
                readingProgress = binding.chipProgress.isChecked,
                readingLog = binding.chipLog.isChecked,
                typography = binding.switchTypography.isChecked,
            )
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

    private fun selectService(service: String) {
        // Re-tapping the current tab does nothing, so fields are not committed and the view is not
        // re-rendered.
        if (activeService == service) return
        commitFields()
        commitNoteFields()
        activeService = service
        applyTabSelection()
        renderContent()
    }

    private fun applyTabSelection() {
        // Any value other than "library" is treated as the note tab, here and in renderContent.
        val library = activeService == "library"
        binding.tabLibrary.isSelected = library
        binding.tabNote.isSelected = !library
    }

    /**
     * 按当前标签页切换内容与操作栏，两个"总开关"独立呈现。
     */
    private fun renderContent() {
        val library = activeService == "library"
        binding.libraryPanel.visibility = if (library) View.VISIBLE else View.GONE
        binding.notePanel.visibility = if (library) View.GONE else View.VISIBLE
        // 测试按钮仅书库用
        binding.btnTest.visibility = if (library) View.VISIBLE else View.GONE
        (binding.btnSync.layoutParams as LinearLayout.LayoutParams).run {
            // Converts 8dp to pixels, e.g. density 2.75 gives 22 px. The gap is only needed in the
            // library tab, where the test button sits beside the sync button.
            marginStart = if (library) resources.displayMetrics.run { (8 * density).toInt() } else 0
            // Assigns the params back so the margin change triggers a new layout pass.
            binding.btnSync.layoutParams = this
        }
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

}
