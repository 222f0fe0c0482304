/*
 * Lets the user register local directories through the system folder picker, lists them, and
 * drives and displays scans through FolderViewModel. onCreate builds the views and wires the
 * adapter's scan and remove callbacks and the two buttons to the ViewModel, then observe()
 * collects three ViewModel flows while the activity is started. A picked folder first gets a
 * persistable read grant, then is passed to addFolder. A non-null progress value marks a running
 * scan, which shows the panel and disables both buttons. Message ids are shown once as toasts and
 * then cleared through consumeMessage.
 */
package com.zentano.shuhe.ui.library

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ActivityFolderBinding
import com.zentano.shuhe.ui.DisplayActivity
import kotlinx.coroutines.launch

/**
 * 本地文件夹管理：添加 / 移除文件夹，查看扫描进度，启动全部重扫。
 *
 *  - 「添加文件夹」走 SAF 目录选择，返回后用 takePersistableUriPermission
 *    保留持久授权，再交给 ViewModel 登记。
 *  - 扫描进度以顶部面板展示，扫描中按钮置灰；列表为空时显示占位视图。
 */
class FolderActivity : DisplayActivity() {

    /** 构造启动 FolderActivity 的 Intent。 */
    companion object {
        fun intent(context: Context): Intent =
            Intent(context, FolderActivity::class.java)
    }

    /**
     * Obtained through the activity's ViewModelStore, so the list and scan state are kept across
     * configuration changes.
     */
    private val viewModel: FolderViewModel by viewModels()
    private lateinit var binding: ActivityFolderBinding
    private lateinit var adapter: FolderAdapter

    // SAF：返回目录 Uri；尝试持久化授权后登记。
    private val pickFolder = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri == null) return@registerForActivityResult   // 用户取消选择，直接返回
        // 持久化读授权；失败时提示，但不阻塞添加。
        runCatching {
            // Without a persisted grant, access to the tree Uri is not kept across restarts; a
            // failure only shows a toast.
            contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }.onFailure { toast(R.string.folder_persist_failed) }
        // Runs whether or not the grant succeeded.
        viewModel.addFolder(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFolderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyImmersiveSystemBars(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        adapter = FolderAdapter(
            onScan = { viewModel.scan(it.folder) },
            onRemove = { confirmRemove(it) }
        )
        binding.folderList.layoutManager = LinearLayoutManager(this)
        // With no item animator, repeated submitList updates during a scan change rows without
        // animating them.
        binding.folderList.itemAnimator = null
        binding.folderList.adapter = adapter

        // Null means no starting directory is suggested to the picker.
        binding.btnAdd.setOnClickListener { pickFolder.launch(null) }
        binding.btnScanAll.setOnClickListener { viewModel.scanAll() }

        observe()
    }

    /** 订阅列表、扫描进度、一次性提示；扫描中禁用按钮。 */
    private fun observe() {
        lifecycleScope.launch {
            // The collectors are cancelled when the activity drops below STARTED and restarted
            // when it returns, so the views are not updated while it is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each collect suspends for as long as its flow runs, so every flow needs its own
                // child coroutine to be collected in parallel.
                launch {
                    viewModel.items.collect { items ->
                        adapter.submitList(items)
                        binding.emptyView.visibility = if (items.isEmpty())
                            android.view.View.VISIBLE else android.view.View.GONE
                    }
                }
                launch {
                    viewModel.progress.collect { progress ->
                        if (progress == null) {
                            binding.scanPanel.visibility = android.view.View.GONE
                        } else {
                            binding.scanPanel.visibility = android.view.View.VISIBLE
                            // total<=0 时显示「准备扫描」而非 0/0；
                            // total 确定后再显示 已处理/总数与当前文件。
                            binding.scanLabel.text = if (progress.total <= 0) {
                                getString(R.string.folder_scan_preparing, progress.folderName)
                            } else {
                                // Falls back to the folder name when no file title has been
                                // reported yet.
                                val current = progress.currentTitle.ifBlank { progress.folderName }
                                getString(
                                    R.string.folder_scan_progress,
                                    current, progress.done, progress.total
                                )
                            }
                            // Percent by integer division, e.g. done 7, total 20 gives 700 / 20 =
                            // 35; coerceIn caps the value at 100 if done ever exceeds total.
                            binding.scanBar.progress = if (progress.total <= 0) 0
                            else ((progress.done * 100) / progress.total).coerceIn(0, 100)
                        }
                        // 扫描中：通知 adapter，并将按钮置灰避免并发扫描。
                        val running = progress != null
                        // Tells the adapter a scan is in progress, in the same step that disables
                        // the add and scan-all buttons.
                        adapter.scanning = running
                        binding.btnAdd.isEnabled = !running
                        binding.btnScanAll.isEnabled = !running
                        // 0.38 alpha dims the disabled buttons; full opacity returns when progress
                        // becomes null.
                        binding.btnAdd.alpha = if (running) 0.38f else 1f
                        binding.btnScanAll.alpha = if (running) 0.38f else 1f
                    }
                }
                launch {
                    viewModel.message.collect { id ->
                        if (id != null) {
                            Toast.makeText(this@FolderActivity, id, Toast.LENGTH_LONG).show()
                            // Clears the shown message; null values, including the cleared state,
                            // are skipped by the check above.
                            viewModel.consumeMessage()
                        }
                    }
                }
            }
        }
    }

    /** 移除前二次确认。 */
    private fun confirmRemove(item: FolderItem) {
        // Only the positive button removes the folder; cancel just dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.folder_remove)
            .setMessage(getString(R.string.folder_remove_confirm, item.folder.name))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.folder_remove) { _, _ -> viewModel.remove(item.folder) }
            .show()
    }

    /**
     * Used only by the picker callback when persisting the grant fails.
     */
    private fun toast(id: Int) = Toast.makeText(this, id, Toast.LENGTH_LONG).show()
}
