package com.zentano.shuhe.ui.reader

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R
import com.zentano.shuhe.sync.CoReadingGroup
import com.zentano.shuhe.sync.CoReadingMemberProgress
import com.zentano.shuhe.sync.CoReadingPeerHighlight
import com.zentano.shuhe.sync.CoReadingPreferences
import com.zentano.shuhe.sync.CoReadingStore
import com.zentano.shuhe.ui.common.ImmersiveBars
import com.zentano.shuhe.ui.widget.BoundedScrollView

/**
 * The reader's co-reading sheet for one book: overlay and dim switches, then each group with its
 * switch, members' progress, peer highlights (tap to jump) and a leave button. Built in code like
 * GuangyuFeedback; the reader acts on it through [Callbacks].
 */
class CoReadingPanel(
    private val activity: Activity,
    private val sha256: String,
    private val store: CoReadingStore,
    private val prefs: CoReadingPreferences,
    private val callbacks: Callbacks,
) {
    interface Callbacks {
        fun onOverlay(enabled: Boolean)
        fun onDim(dim: Boolean)
        fun onGroup(groupUid: String, enabled: Boolean)
        fun onHighlight(row: CoReadingPeerHighlight)
        fun onLeave(group: CoReadingGroup)
    }

    private var dialog: Dialog? = null

    /** Reads the book's groups, their progress and peer highlights from the local mirror, then shows the sheet. */
    suspend fun show() {
        val groups = store.groupsForBook(sha256)
        val progress = groups.associate { it.uid to store.progress(it.uid) }
        val highlights = store.highlightsForBook(sha256).groupBy { it.groupUid }
        if (activity.isFinishing || activity.isDestroyed) return
        val panel = buildPanel(groups, progress, highlights).apply {
            background = ContextCompat.getDrawable(activity, R.drawable.bg_sheet_bottom)
            isClickable = true
        }
        val root = FrameLayout(activity)
        root.addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        root.setOnClickListener { dismiss() }
        dialog = Dialog(activity, R.style.Theme_Shuhe_DialogFull).apply {
            setContentView(root)
            show()
            window?.apply {
                ImmersiveBars.makeTransparent(this)
                setLayout(MATCH_PARENT, MATCH_PARENT)
                setGravity(Gravity.BOTTOM)
                setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
            }
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    private fun buildPanel(
        groups: List<CoReadingGroup>,
        progress: Map<String, List<CoReadingMemberProgress>>,
        highlights: Map<String, List<CoReadingPeerHighlight>>,
    ): View {
        val ink = MaterialColors.getColor(activity, R.attr.shuhe_ink, Color.BLACK)
        val muted = MaterialColors.getColor(activity, R.attr.shuhe_ink_secondary, ink)
        val divider = MaterialColors.getColor(activity, R.attr.shuhe_divider, ink)
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(16))
        }
        val titleRow = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        titleRow.addView(label(activity.getString(R.string.co_reading_title), ink, 20f, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        titleRow.addView(ImageButton(activity).apply {
            setImageResource(R.drawable.ic_close)
            imageTintList = ColorStateList.valueOf(ink)
            contentDescription = activity.getString(R.string.co_reading_close)
            background = ContextCompat.getDrawable(activity, R.drawable.bg_press)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { dismiss() }
        })
        panel.addView(titleRow)

        val dim = switch(activity.getString(R.string.co_reading_dim), ink, prefs.dimmed) { callbacks.onDim(it) }
        dim.isEnabled = prefs.overlayEnabled
        panel.addView(switch(activity.getString(R.string.co_reading_overlay), ink, prefs.overlayEnabled) {
            dim.isEnabled = it
            callbacks.onOverlay(it)
        })
        panel.addView(dim)

        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        if (groups.isEmpty()) {
            body.addView(label(activity.getString(R.string.co_reading_empty), ink, 15f).apply { setPadding(0, dp(16), 0, dp(4)) })
            body.addView(label(activity.getString(R.string.co_reading_empty_hint), muted, 13f))
        }
        val disabled = prefs.disabledGroups
        for (group in groups) {
            body.addView(View(activity).apply { setBackgroundColor(divider) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply {
                topMargin = dp(12)
                bottomMargin = dp(8)
            })
            val head = switch(group.name, ink, group.uid !in disabled) { callbacks.onGroup(group.uid, it) }
            head.contentDescription = activity.getString(R.string.co_reading_group_toggle, group.name)
            head.typeface = Typeface.DEFAULT_BOLD
            body.addView(head)
            body.addView(label(
                activity.getString(R.string.co_reading_group_members, group.memberCount) + " · " +
                    activity.getString(R.string.co_reading_aggregate, group.aggregateProgressPpm / 10_000),
                muted, 13f,
            ))
            val members = progress[group.uid].orEmpty()
            if (members.isEmpty()) body.addView(label(activity.getString(R.string.co_reading_no_progress), muted, 13f))
            for (member in members) {
                val role = if (member.role == 1) " · " + activity.getString(R.string.co_reading_member_role_owner) else ""
                body.addView(label("${member.name}$role  ${member.progressPpm / 10_000}%", ink, 14f).apply { setPadding(0, dp(6), 0, 0) })
            }
            val rows = highlights[group.uid].orEmpty()
            body.addView(label(
                if (rows.isEmpty()) activity.getString(R.string.co_reading_no_highlights)
                else activity.getString(R.string.co_reading_highlight_count, rows.size),
                muted, 13f,
            ).apply { setPadding(0, dp(10), 0, dp(2)) })
            for (row in rows) {
                body.addView(label("${row.authorName}：${row.text}", ink, 14f).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, dp(6), 0, dp(6))
                    background = ContextCompat.getDrawable(activity, R.drawable.bg_press)
                    setOnClickListener { callbacks.onHighlight(row) }
                })
            }
            body.addView(TextView(activity).apply {
                text = activity.getString(R.string.co_reading_leave)
                setTextColor(MaterialColors.getColor(activity, R.attr.shuhe_danger, ink))
                textSize = 14f
                setPadding(0, dp(10), 0, dp(4))
                setOnClickListener { callbacks.onLeave(group) }
            })
        }
        val scroll = BoundedScrollView(activity).apply {
            addView(body)
            maxHeightPx = (activity.resources.displayMetrics.heightPixels * 0.6f).toInt()
        }
        panel.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return panel
    }

    private fun switch(text: String, color: Int, checked: Boolean, onChange: (Boolean) -> Unit) = SwitchCompat(activity).apply {
        this.text = text
        textSize = 15f
        setTextColor(color)
        isChecked = checked
        setPadding(0, dp(6), 0, dp(6))
        setOnCheckedChangeListener { _, value -> onChange(value) }
    }

    private fun label(text: CharSequence, color: Int, size: Float, bold: Boolean = false) = TextView(activity).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
