/*
 * Builds a scrollable dialog where each Row gets a caption and a two-button RadioGroup with the
 * local choice checked first. The groups map keeps each row key with its remote button id. On the
 * positive button, the keys whose group has that id checked are passed to onConfirm. Cancel
 * invokes nothing.
 */
package com.zentano.shuhe.ui.settings

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zentano.shuhe.R
import com.zentano.shuhe.ui.common.showWithShuheButtons

/**
 * 可逐字段选择的同步冲突对话框。
 * 每字段一组单选（本地 / 远端），默认本地。
 * 纯 UI：确认后回调选中远端的字段集合，由调用方做字段级合并（ConflictMerge）。
 */
object ConflictMergeDialog {

    /** 一行可选字段的展示。 */
    data class Row(val key: String, val label: String, val local: String, val remote: String)

    /**
     * @param rows 各字段展示
     * @param remoteLabel 远端选项前缀
     * @param onConfirm 回调选了「远端」的字段 key 集合（可为空 = 全保留本地）
     */
    fun show(
        context: Context,
        title: String,
        message: String,
        rows: List<Row>,
        remoteLabel: String = "",
        onConfirm: (Set<String>) -> Unit,
    ) {
        val density = context.resources.displayMetrics.density
        /**
         * Converts dp to pixels with display density, truncating; for example, 20 at density 2.75
         * gives 55.
         */
        fun dp(v: Int) = (v * density).toInt()

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        /**
         * A blank message adds no view, so the first row caption sits directly under the title.
         */
        if (message.isNotBlank()) {
            root.addView(TextView(context).apply {
                text = message
                textSize = 13f
                setPadding(0, 0, 0, dp(8))
            })
        }
        val groups = mutableMapOf<String, Pair<RadioGroup, Int>>() // key -> (group, remoteButtonId)
        for (row in rows) {
            root.addView(TextView(context).apply {
                text = row.label
                textSize = 14f
                setPadding(0, dp(12), 0, dp(4))
            })
            val group = RadioGroup(context).apply { orientation = RadioGroup.VERTICAL }
            val localBtn = RadioButton(context).apply {
                // Generated ids make each button unique in its group, which RadioGroup needs for
                // exclusive checking and for checkedRadioButtonId to report.
                id = View.generateViewId()
                text = row.local
                textSize = 13f
                isChecked = true
            }
            val remoteBtn = RadioButton(context).apply {
                id = View.generateViewId()
                // remoteLabel is prepended with no separator; it defaults to empty, so the remote
                // button then shows the bare value.
                text = "$remoteLabel${row.remote}"
                textSize = 13f
            }
            group.addView(localBtn)
            group.addView(remoteBtn)
            // Rows sharing a key overwrite the earlier map entry, so only the last such group is
            // read on confirm, though every group is shown.
            groups[row.key] = group to remoteBtn.id
            root.addView(group)
        }

        val dialog = MaterialAlertDialogBuilder(context, R.style.Theme_Shuhe_Dialog_Readable)
            .setTitle(title)
            .setView(ScrollView(context).apply { addView(root) })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                val remoteKeys = groups
                    .filter { (_, pair) -> pair.first.checkedRadioButtonId == pair.second }
                    .keys
                onConfirm(remoteKeys)
            }
        dialog.showWithShuheButtons()
    }
}
