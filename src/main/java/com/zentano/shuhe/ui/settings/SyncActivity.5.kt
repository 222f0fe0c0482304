package com.zentano.shuhe.ui.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ActivitySyncBinding
import com.zentano.shuhe.sync.ReaderMerge
import com.zentano.shuhe.sync.ReaderSyncEngine
import com.zentano.shuhe.ui.DisplayActivity
import com.zentano.shuhe.ui.common.showWithShuheButtons
import kotlinx.coroutines.launch
import org.json.JSONObject

class SyncActivity : DisplayActivity() {
    companion object {
        private const val EXTRA_SERVICE = "service"
        fun intent(context: Context, service: String? = null) =
            Intent(context, SyncActivity::class.java).putExtra(EXTRA_SERVICE, service)
    }

    private lateinit var binding: ActivitySyncBinding

    private fun showNoteConflict(item: ReaderSyncEngine.BlockedItem) {
        // Metadata conflicts take their own dialog before any note JSON is parsed.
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
        // A record that fails to parse becomes null, which hides the adopt and merge actions.
        val sent = runCatching { JSONObject(item.localJson) }.getOrNull()
        val cloud = runCatching { JSONObject(item.cloudJson) }.getOrNull()
        val mergeable = sent?.optString("operation") == "upsert" &&
            cloud?.optString("operation") == "upsert"
        // Both values are non-null whenever mergeable is true, because a null parse yields null
        // from optString and fails the comparison. Unparsable JSON leaves the list empty rather
        // than throwing.
        val differing = if (mergeable) ReaderMerge.differingFields(sent!!, cloud!!) else emptyList()

        val actions = buildList {
            add(getString(R.string.note_keep_cloud) to { resolveNoteConflict(item, true) })
            if (cloud != null) add(getString(R.string.note_adopt_cloud) to { adoptNoteCloud(item) })
            if (item.canOverwrite) add(getString(R.string.note_overwrite_cloud) to { resolveNoteConflict(item, false) })
            if (differing.isNotEmpty()) {
                add(getString(R.string.note_merge_fields) to {
                    // differing is non-empty only when mergeable is true, so both objects are
                    // non-null here.
                    showNoteMerge(item, sent!!, cloud!!, differing)
                })
            }
            // Keeping both is offered only when both sides are upserts.
            if (mergeable) add(getString(R.string.note_keep_both) to { confirmKeepBoth(item) })
            // Stopping the upload is always offered, as is keeping the cloud version.
            add(getString(R.string.note_stop_upload) to { confirmStopUpload(item) })
        }
        showActions(getString(R.string.note_conflicts), state, actions)
    }

    /** Conflicts of the editable book-metadata record, phrased in book terms. */
    private fun showNoteMetadataConflict(item: ReaderSyncEngine.BlockedItem) {
        val fields = linkedMapOf(
            "title" to "书名", "author" to "作者", "publisher" to "出版社",
            "published_date" to "出版日期", "language" to "语言",
            "identifier" to "标识", "description" to "简介"
        )
        val local = runCatching { JSONObject(item.excerpt) }.getOrNull()
        val cloud = runCatching { JSONObject(item.cloudMetadata) }.getOrNull()

        val state = buildString {
            appendLine("本机待上传修改：")
            // Only fields in the pending change are listed. A field present with a null or blank
            // value shows "清空".
            for ((k, v) in fields) if (local != null && local.has(k))
                appendLine("$v：${metadataDisplay(local, k, "清空")}")
            appendLine()
            appendLine("云端当前书目：")
            // Every field is listed for the cloud. If the cloud record failed to parse, all of
            // them show "未填".
            for ((k, v) in fields) appendLine("$v：${metadataDisplay(cloud, k, "未填")}")
            append("\n云端书目已变化。保留云端会把云端值写入本机；覆盖会用本机全部修改重试。")
        }
        val differing = if (local != null && cloud != null)
            // Offers every field present in the pending local change, whether or not the cloud
            // value matches it.
            local.keys().asSequence().filter { local.has(it) }.toList() else emptyList()

        val actions = buildList {
            add(getString(R.string.note_keep_cloud) to { resolveNoteMetadataConflict(item, true) })
            add(getString(R.string.note_overwrite_cloud) to { resolveNoteMetadataConflict(item, false) })
            if (differing.isNotEmpty()) {
                add(getString(R.string.note_merge_fields) to {
                    // differing is non-empty only when both records parsed, so neither is null.
                    showMetadataMerge(item, local!!, cloud!!, differing)
                })
            }
            add(getString(R.string.note_stop_upload) to { confirmStopUpload(item) })
        }
        showActions(item.title, state, actions)
    }

    /**
     * A missing record, a JSON null or a blank value all show the placeholder. For example,
     * {"author": null} shows "未填" for the cloud side.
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
        // Declared before the rows so their listeners can dismiss it. It is assigned once the
        // dialog is shown, before any row can be tapped.
        var dialog: AlertDialog? = null
        for ((label, handle) in actions) {
            body.addView(View(this).apply {
                setBackgroundColor(MaterialColors.getColor(binding.root, R.attr.shuhe_divider))
                // -1 is MATCH_PARENT, so the divider is full width and 1dp high.
                layoutParams = android.widget.LinearLayout.LayoutParams(-1, 1.dp(density))
            })
            body.addView(TextView(this).apply {
                text = label; textSize = 15f
                setPadding(0, 12.dp(density), 0, 12.dp(density))
                isClickable = true
                // Dismiss first, so an action that opens its own dialog isn't stacked over this
                // one.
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
     * Truncates toward zero. For example, 20 at density 2.75 gives 55, and 1 at density 0.75 gives
     * 0.
     */
    private fun Int.dp(density: Float) = (this * density).toInt()

    /**
     * start, spine and end get their own labels. Other fields fall back to the shared labels.
     */
    private fun showNoteMergeWireLabel(field: String): String = when (field) {
        "start" -> "起点"; "spine" -> "章节"; "end" -> "终点"; else -> ReaderMerge.fieldLabel(field)
    }

    private fun showNoteMerge(
        item: ReaderSyncEngine.BlockedItem,
        sent: JSONObject,
        cloud: JSONObject,
        differing: List<String>
    ) {
        val rows = differing.map { field ->
            ConflictMergeDialog.Row(
                field,
                showNoteMergeWireLabel(field),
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
            val adopted = fields.filterNot { it in takeCloud }.toSet()
            // Runs in lifecycleScope, so it is cancelled if the activity is destroyed.
            lifecycleScope.launch { applyMetadataMerge(item, adopted) }
        }
    }

}
