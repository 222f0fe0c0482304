package com.zentano.shuhe.ui.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.sync.DavEngine
import com.zentano.shuhe.sync.SyncScheduler
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.showWithShuheButtons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 同步设置与状态页。
 */
class SyncActivity : DisplayActivity() {

    private var busy = false

    private fun showDavChoice(item: DavEngine.ReviewItem) {
        val labels = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        // Passing a null remote id means no remote version is adopted and the local state stays as
        // it is.
        val keepSummary = if (item.local != null) "保留本机当前内容" else "不采用此远端版本，保留本机不存在状态"
        labels += if (item.local != null) {
            "保留本机 · ${item.localSummary.orEmpty()}"
        } else {
            "不采用此远端版本 · 本机没有这条记录"
        }
        // Each action is appended right after its label, so a list index maps to both. The cancel
        // label added below has no action, so tapping it does nothing.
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
        // isNull is true both when deletedAt is missing and when it is JSON null. Either way the
        // local record counts as not deleted.
        val localAlive = local != null && local.isNull("deletedAt")
        item.candidates.forEachIndexed { index, candidate ->
            labels += "采用版本 ${index + 1}（设备 ${candidate.device.take(8)}）· ${candidate.summary}"
            actions += { showDavConfirm(item, candidate.id, null, candidate.summary) }
            val bothAlive = localAlive && candidate.value.isNull("deletedAt")
            // Merging needs both sides alive and at least one differing field name. Otherwise only
            // whole-version choices are offered.
            if (bothAlive && item.fieldNames.isNotEmpty()) {
                // With one candidate the plain label is enough. With several, the label names
                // which version serves as the base.
                labels += if (item.candidates.size == 1) getString(R.string.note_merge_fields)
                else "逐字段合并（以版本 ${index + 1} 为基准）"
                actions += { showDavMerge(item, candidate) }
            }
            // Keeping both is offered only for highlights, and only when neither side is deleted.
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

    private fun showDavMerge(item: DavEngine.ReviewItem, candidate: DavEngine.Candidate) {
        // This returns without showing anything when there is no local record to merge into.
        val local = item.local ?: return
        val rows = item.fieldNames.map { name ->
            ConflictMergeDialog.Row(
                name = name,
                label = ConflictMerge.label(name),
                localText = ConflictMerge.display(ConflictMerge.value(local, name)),
                remoteText = ConflictMerge.display(ConflictMerge.value(candidate.value, name)),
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
                // busy is set before launching, so a repeated confirm tap is ignored.
                setBusy(true)
                lifecycleScope.launch { batchResolveDav(items, latestRemote) }
            }
            .showWithShuheButtons()
    }

    private fun resolveDav(
        item: DavEngine.ReviewItem,
        selectedRemoteId: String?,
        merged: JSONObject? = null,
    ) {
        // This guard stops a second resolution from starting while one is still running.
        if (busy) return
        setBusy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                resolveDavResult(item, selectedRemoteId, merged)
            }
            setBusy(false)
            // A false result and a thrown exception are both treated as failure. The message is
            // empty when no exception was thrown.
            val ok = result.getOrDefault(false)
            setStatus(
                if (ok) "版本决议已保存，正在安排同步"
                else "待审版本已变化或无法处理，请刷新后重试：${result.exceptionOrNull()?.message.orEmpty()}",
            )
            // A full sync is requested only after a saved resolution. The conflict list is
            // refreshed in both cases.
            if (ok) SyncScheduler.requestFull(this@SyncActivity)
            refreshDavConflicts()
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    companion object {
        fun intent(context: Context, service: String? = null): Intent =
            Intent(context, SyncActivity::class.java)
                .putExtra("service", service)
    }
}
