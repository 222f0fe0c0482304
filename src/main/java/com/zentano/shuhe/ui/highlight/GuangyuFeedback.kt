/*
 * Builds and shows a bottom-sheet dialog that presents a reader's feedback on one highlight, and
 * offers helpers that turn a ReaderFeedbackEntity into counts, text labels, badge tags and a
 * one-line preview. Insight rows come from the entity's lightsJson, read as a JSON array whose
 * objects with "type" 1 are insights; bad JSON or non-object entries are skipped rather than
 * thrown. show wraps the view from buildPanel in a transparent full-screen Dialog, passes dismiss
 * in as the close callback, and pads the panel for the system-bar inset. buildPanel stacks a
 * pinned header, a height-bounded scrolling body and a pinned footer. It then measures the header
 * and footer so the body's maximum height keeps the panel within 72% of the visible window height.
 */
package com.zentano.shuhe.ui.highlight

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderFeedbackEntity
import com.zentano.shuhe.ui.common.ImmersiveBars
import com.zentano.shuhe.ui.widget.BoundedScrollView
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object GuangyuFeedback {
    /**
     * Badge description used by buildPanel's tag row: the icon is tinted with colorAttr resolved
     * against the panel's theme, a non-null count is drawn as a number after the icon, and label
     * becomes the icon's contentDescription.
     */
    data class Tag(
        @DrawableRes val iconRes: Int,
        /** null == favorite (icon-only). */
        val count: Int?,
        val label: String,
        @AttrRes val colorAttr: Int,
    )

    /**
     * Widens to Long before adding, so two large Int counts cannot overflow. For example, 3
     * insights, 2 inspirations and a favorite give 6.
     */
    fun itemCount(feedback: ReaderFeedbackEntity): Long = feedback.insightCount.toLong() + feedback.inspireCount + if (feedback.favorite) 1 else 0

    /**
     * Counts of zero or below count as nothing, so feedback with only non-positive counts and no
     * favorite yields false, as does null.
     */
    fun hasContent(feedback: ReaderFeedbackEntity?): Boolean = feedback != null && (feedback.favorite || feedback.insightCount > 0 || feedback.inspireCount > 0)

    @Suppress("SwallowedException")
    fun insightRows(feedback: ReaderFeedbackEntity?): List<JSONObject> {
        // Null feedback, unparsable JSON and entries that are not objects all give fewer rows,
        // never an exception; optInt returns 0 when "type" is absent, so such rows are filtered
        // out.
        if (feedback == null) return emptyList()
        val rows = runCatching { JSONArray(feedback.lightsJson) }.getOrNull() ?: return emptyList()
        return (0 until rows.length())
            .mapNotNull { index -> runCatching { rows.getJSONObject(index) }.getOrNull() }
            .filter { it.optInt("type") == 1 }
    }

    /**
     * Reads the parsed JSON rather than insightCount, so its answer can differ from the stored
     * count.
     */
    fun hasInsights(feedback: ReaderFeedbackEntity?): Boolean = insightRows(feedback).isNotEmpty()

    /** Text labels for everything the reader has done — favorite, insights (N), inspirations (N). */
    fun statusLabels(context: Context, feedback: ReaderFeedbackEntity): List<String> {
        // Order is fixed as favorite, insights, inspirations, and the list is empty when none
        // applies.
        val out = ArrayList<String>()
        if (feedback.favorite) out += context.getString(R.string.feedback_favorite)
        if (feedback.insightCount > 0) out += context.getString(R.string.feedback_insight_count, feedback.insightCount)
        if (feedback.inspireCount > 0) out += context.getString(R.string.feedback_inspire_count, feedback.inspireCount)
        return out
    }

    /**
     * With a favorite and 2 insights this gives the two labels joined by a middle dot; with
     * nothing set it returns an empty string.
     */
    fun summary(context: Context, feedback: ReaderFeedbackEntity): String = statusLabels(context, feedback).joinToString(" · ")

    /** Per-item badge tags: favorite, insights + (N), inspirations + (N). */
    fun tags(context: Context, feedback: ReaderFeedbackEntity): List<Tag> {
        // Uses the same conditions and order as statusLabels. Favorite is the only tag with a null
        // count and the danger colour; the other two use the accent colour.
        val out = ArrayList<Tag>()
        if (feedback.favorite) {
            out += Tag(R.drawable.ic_guangyu_favorite, null, context.getString(R.string.feedback_favorite), R.attr.shuhe_danger)
        }
        if (feedback.insightCount > 0) {
            out +=
                Tag(
                    R.drawable.ic_guangyu_insight,
                    feedback.insightCount,
                    context.getString(R.string.feedback_insight_count, feedback.insightCount),
                    R.attr.shuhe_accent,
                )
        }
        if (feedback.inspireCount > 0) {
            out +=
                Tag(
                    R.drawable.ic_guangyu_inspire,
                    feedback.inspireCount,
                    context.getString(R.string.feedback_inspire_count, feedback.inspireCount),
                    R.attr.shuhe_accent,
                )
        }
        return out
    }

    /**
     * Wraps the joined summary in a format string for an accessibility description of the whole
     * badge.
     */
    fun tagsDescription(context: Context, feedback: ReaderFeedbackEntity): String = context.getString(R.string.feedback_badge_description, summary(context, feedback))

    @Suppress("SwallowedException")
    fun preview(feedback: ReaderFeedbackEntity): String {
        // A lazy sequence stops at the first type-1 row whose plain text is non-blank, so later
        // rows are never converted. Invalid JSON or no such row gives "".
        val rows = runCatching { JSONArray(feedback.lightsJson) }.getOrNull() ?: return ""
        return (0 until rows.length())
            .asSequence()
            .mapNotNull { runCatching { rows.getJSONObject(it) }.getOrNull() }
            .filter { it.optInt("type") == 1 }
            .map { GuangyuRichText.plain(it.optString("text")) }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
    }

    /**
     * Each footer button calls onClose before onJump or onEdit, so the caller's close action runs
     * first. The returned view has no background; show adds one.
     */
    fun buildPanel(
        activity: Activity,
        highlight: HighlightEntity,
        feedback: ReaderFeedbackEntity?,
        onJump: (() -> Unit)?,
        onEdit: () -> Unit,
        onClose: () -> Unit,
    ): View {
        val density = activity.resources.displayMetrics.density
        // Missing theme attributes fall back to black for ink, and to ink for the muted, divider
        // and accent colours.
        val ink = MaterialColors.getColor(activity, R.attr.shuhe_ink, Color.BLACK)
        val muted = MaterialColors.getColor(activity, R.attr.shuhe_ink_secondary, ink)
        val divider = MaterialColors.getColor(activity, R.attr.shuhe_divider, ink)
        val accent = MaterialColors.getColor(activity, R.attr.shuhe_accent, ink)

        val visibleFrame = Rect()
        // The visible display frame bounds both the panel width here and, at the end, the scroll
        // body's maximum height.
        activity.window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
        // Content width of the panel, used to measure the fixed header and footer.
        val panelWidth =
            (minOf(visibleFrame.width() - dp(density, 32), dp(density, 360)).coerceAtLeast(dp(density, 240)) - dp(density, 32))
                .coerceAtLeast(dp(density, 160))

        val panel =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // The 16dp side paddings match the 32dp subtracted in panelWidth, so header and
                // footer are measured at the real content width.
                setPadding(dp(density, 16), dp(density, 14), dp(density, 16), dp(density, 8))
            }

        // Fixed header: the title row and the tag row are pinned (measured, never scroll).
        val header =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }
        val titleRow =
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
        titleRow.addView(
            label(activity, muted, ink, density, activity.getString(R.string.feedback_title), textSize = 20f, bold = true),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
        )
        // The section count appears only when insightCount is positive; it reads the stored count,
        // not the parsed rows.
        if (feedback != null && feedback.insightCount > 0) {
            titleRow.addView(
                label(
                    activity,
                    muted,
                    ink,
                    density,
                    activity.getString(R.string.feedback_section_count, feedback.insightCount),
                    textSize = 13f,
                    muted = true,
                ),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(density, 8) },
            )
        }
        val close =
            ImageButton(activity).apply {
                setImageResource(R.drawable.ic_close)
                imageTintList = ColorStateList.valueOf(ink)
                contentDescription = activity.getString(R.string.feedback_close)
                background = ContextCompat.getDrawable(activity, R.drawable.bg_press)
                setPadding(dp(density, 10), dp(density, 10), dp(density, 10), dp(density, 10))
                // Removing the state list animator and elevation keeps the close button flat with
                // no raised shadow; the focus-highlight property exists only from API 26.
                stateListAnimator = null
                elevation = 0f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) defaultFocusHighlightEnabled = false
                setOnClickListener { onClose() }
            }
        titleRow.addView(
            close,
            LinearLayout.LayoutParams(dp(density, 40), dp(density, 40)).apply { marginStart = dp(density, 8) },
        )
        header.append(density, titleRow)

        // Badge tags: icon (+ count for insights/inspirations). Hidden when nothing to show.
        if (feedback != null) {
            val tagList = tags(activity, feedback)
            if (tagList.isNotEmpty()) {
                val tagRow =
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                    }
                tagList.forEachIndexed { index, tag ->
                    if (index > 0) tagRow.addView(View(activity), LinearLayout.LayoutParams(dp(density, 16), dp(density, 1)))
                    val tint = MaterialColors.getColor(panel, tag.colorAttr)
                    tagRow.addView(
                        ImageView(activity).apply {
                            setImageResource(tag.iconRes)
                            imageTintList = ColorStateList.valueOf(tint)
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            contentDescription = tag.label
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        },
                        LinearLayout.LayoutParams(dp(density, 18), dp(density, 18)),
                    )
                    // Favorite tags have no count, so they show the icon alone.
                    tag.count?.let { count ->
                        tagRow.addView(
                            label(
                                activity,
                                muted,
                                ink,
                                density,
                                count.toString(),
                                textSize = 14f,
                            ).apply {
                                setTextColor(tint)
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            },
                            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                                marginStart = dp(density, 4)
                            },
                        )
                    }
                }
                // Added only when at least one tag exists, so the header has no empty gap when
                // there is nothing to show.
                header.append(density, tagRow, topDp = 10)
            }
        }
        panel.append(density, header)

        // Scroll body: the highlight's own note, collapsed to two lines by default with a chevron
        // toggle, then the Guangyu insights.
        val content =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }

        // The toggle flips the same TextView between a 2-line ellipsis and the full note.
        val note = highlight.note?.trim()
        if (!note.isNullOrEmpty()) {
            val noteBlock =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                }
            val noteText =
                TextView(activity).apply {
                    text = note
                    textSize = 16f
                    setTextColor(muted)
                    includeFontPadding = false
                    setLineSpacing(dp(density, 4).toFloat(), 1.3f)
                }
            // Captured and changed by the toggle's click lambda, so each built panel keeps its own
            // state, starting collapsed.
            var expanded = false
            val chevron =
                ImageView(activity).apply {
                    setImageResource(R.drawable.ic_chevron_down)
                    imageTintList = ColorStateList.valueOf(muted)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = null
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            val noteToggle =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    isClickable = true
                    isFocusable = true
                    minimumHeight = dp(density, 36)
                    background = ContextCompat.getDrawable(activity, R.drawable.bg_press)
                    addView(
                        label(
                            activity,
                            muted,
                            ink,
                            density,
                            activity.getString(R.string.feedback_local_note_title),
                            textSize = 13f,
                            muted = true,
                        ),
                        LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                    )
                    addView(chevron, LinearLayout.LayoutParams(dp(density, 18), dp(density, 18)))
                    setOnClickListener {
                        expanded = !expanded
                        applyNoteState(noteText, expanded, chevron)
                    }
                }
            // Applied once before display so the note starts at two lines with an ellipsis and the
            // chevron unrotated.
            applyNoteState(noteText, expanded, chevron)
            noteBlock.append(density, noteToggle)
            noteBlock.append(density, noteText, topDp = 8)
            content.addView(
                noteBlock,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(density, 16)
                },
            )
            // This divider separates the note from the insights, so it exists only when a note is
            // shown.
            content.divider(activity, divider, density, topDp = 14, bottomDp = 14)
        }

        // Null feedback shows a "not received" message in place of any insight list.
        if (feedback == null) {
            content.append(
                density,
                label(activity, muted, ink, density, activity.getString(R.string.feedback_not_received), textSize = 17f, selectable = false),
            )
        } else {
            val insights = insightRows(feedback)
            // When feedback exists but no type-1 rows parse, a message is shown; the loop below
            // then adds nothing.
            if (insights.isEmpty()) {
                content.append(
                    density,
                    label(activity, muted, ink, density, activity.getString(R.string.feedback_no_insights), textSize = 17f),
                )
            }
            // The fixed pattern and locale give the same layout on every device; SimpleDateFormat
            // still uses the device's default time zone.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            insights.forEachIndexed { index, row ->
                if (index > 0) content.divider(activity, divider, density, topDp = 16, bottomDp = 16)
                // optLong returns 0 for a missing or unparsable value, so the timestamp line is
                // skipped for anything not positive.
                val createdAt = row.optLong("created_at_ms")
                if (createdAt > 0L) {
                    content.append(
                        density,
                        label(activity, muted, ink, density, dateFormat.format(Date(createdAt)), textSize = 13f, muted = true),
                        bottomDp = 6,
                    )
                }
                // Blank text becomes null before conversion, but the spanned result can still be
                // empty, so both cases are checked below and fall back to the attachment-only
                // message.
                val text = row.optString("text").takeIf { it.isNotBlank() }?.let(GuangyuRichText::spanned)
                content.append(
                    density,
                    label(
                        activity,
                        muted,
                        ink,
                        density,
                        if (text != null && text.isNotEmpty()) text else activity.getString(R.string.feedback_attachment_only),
                        textSize = 17f,
                        selectable = true,
                    ),
                )
                // The attachments note is added only when a positive media_count is present.
                if (row.optInt("media_count") > 0) {
                    content.append(
                        density,
                        label(
                            activity,
                            muted,
                            ink,
                            density,
                            activity.getString(R.string.feedback_attachments),
                            textSize = 13f,
                            muted = true,
                        ),
                        topDp = 8,
                    )
                }
            }
        }

        // Only the body scrolls.
        val scroll =
            BoundedScrollView(activity).apply {
                // Its maximum height is set only at the end of buildPanel, after the header and
                // footer have been measured.
                isVerticalScrollBarEnabled = true
                addView(content)
            }
        panel.append(density, scroll, topDp = 8)

        // Fixed footer: "Jump" (or "Close" without a jump target) on the start side, "Style" on the end side.
        val footer =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }
        footer.divider(activity, divider, density, topDp = 16, bottomDp = 0)
        val buttons =
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

        val jumpButton =
            TextView(activity).apply {
                // Without a jump target the same button reads as Close and only calls onClose.
                setText(if (onJump != null) R.string.feedback_jump else R.string.feedback_close)
                textSize = 15f
                setTextColor(accent)
                // Align to the sheet's start edge (not centered).
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                background = ContextCompat.getDrawable(activity, R.drawable.bg_press)
                isClickable = true
                isFocusable = true
                minHeight = dp(density, 48)
                setPadding(0, 0, dp(density, 8), 0)
                // onClose runs first, then onJump if present; in show, onClose dismisses the
                // dialog.
                setOnClickListener {
                    onClose()
                    if (onJump != null) onJump()
                }
            }
        val styleButton =
            TextView(activity).apply {
                setText(R.string.feedback_style)
                textSize = 15f
                setTextColor(accent)
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                background = ContextCompat.getDrawable(activity, R.drawable.bg_press)
                isClickable = true
                isFocusable = true
                minHeight = dp(density, 48)
                setPadding(dp(density, 8), 0, 0, 0)
                // Closes the panel before handing control to onEdit.
                setOnClickListener {
                    onClose()
                    onEdit()
                }
            }
        // The jump button takes the remaining width by weight, while the style button wraps its
        // text at the end side.
        buttons.addView(jumpButton, LinearLayout.LayoutParams(0, dp(density, 48), 1f))
        buttons.addView(styleButton, LinearLayout.LayoutParams(WRAP_CONTENT, dp(density, 48)).apply { marginStart = dp(density, 12) })
        footer.append(density, buttons)
        panel.append(density, footer)

        val widthSpec = View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY)
        val anySpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // Measuring with an exact width and unspecified height gives the natural heights of header
        // and footer before any layout pass.
        header.measure(widthSpec, anySpec)
        footer.measure(widthSpec, anySpec)
        // Example: header 200px, footer 150px, density 2 give chrome 200+150+80=430; a 2000px
        // frame gives max 1440, so the scroll body is capped at 1010px.
        val chromeHeight = header.measuredHeight + footer.measuredHeight + dp(density, 40)
        val maxPanelHeight = (visibleFrame.height() * 0.72f).toInt()
        // The 96dp floor keeps the body usable on short windows, even if the panel then exceeds
        // 72% of the height.
        scroll.maxHeightPx = (maxPanelHeight - chromeHeight).coerceAtLeast(dp(density, 96))
        return panel
    }

    /**
     * Shared text factory: muted picks the secondary colour over ink, bold switches the sans-serif
     * weight, and selectable lets the user copy insight text.
     */
    private fun label(
        activity: Activity,
        mutedColor: Int,
        inkColor: Int,
        density: Float,
        text: CharSequence,
        textSize: Float,
        bold: Boolean = false,
        muted: Boolean = false,
        selectable: Boolean = false,
    ): TextView =
        TextView(activity).apply {
            this.text = text
            this.textSize = textSize
            setTextColor(if (muted) mutedColor else inkColor)
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            includeFontPadding = false
            setLineSpacing(dp(density, 4).toFloat(), 1.1f)
            setTextIsSelectable(selectable)
        }

    /**
     * Adds a view at full width and natural height, turning top and bottom margins from dp into
     * pixels.
     */
    private fun LinearLayout.append(
        density: Float,
        view: View,
        topDp: Int = 0,
        bottomDp: Int = 0,
    ) {
        addView(
            view,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(density, topDp)
                bottomMargin = dp(density, bottomDp)
            },
        )
    }

    /**
     * Draws a 1dp full-width rule in the given colour, with dp margins that default to 12 on each
     * side.
     */
    private fun LinearLayout.divider(
        activity: Activity,
        color: Int,
        density: Float,
        topDp: Int = 12,
        bottomDp: Int = 12,
    ) {
        addView(
            View(activity).apply { setBackgroundColor(color) },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(density, 1)).apply {
                topMargin = dp(density, topDp)
                bottomMargin = dp(density, bottomDp)
            },
        )
    }

    /** Collapses or expands the note TextView symmetrically with its chevron (180 deg). Collapsed == exactly 2 lines + end ellipsis. */
    private fun applyNoteState(
        view: TextView,
        expanded: Boolean,
        chevron: ImageView,
    ) {
        // Int.MAX_VALUE lifts the line limit when expanded; clearing ellipsize stops truncation of
        // the full note.
        view.maxLines = if (expanded) Int.MAX_VALUE else 2
        view.ellipsize = if (expanded) null else TextUtils.TruncateAt.END
        chevron.rotation = if (expanded) 180f else 0f
    }

    /**
     * onJump defaults to null, which makes the footer's first button a plain Close.
     */
    fun show(
        activity: Activity,
        highlight: HighlightEntity,
        feedback: ReaderFeedbackEntity?,
        onJump: (() -> Unit)? = null,
        onEdit: () -> Unit,
    ) {
        // lateinit because the dismiss lambdas are created before the Dialog exists; they only run
        // on user taps, after dialog is assigned below.
        lateinit var dialog: Dialog
        val density = activity.resources.displayMetrics.density
        val bottomGap = dp(density, 8)
        val panel =
            buildPanel(activity, highlight, feedback, onJump, onEdit) { dialog.dismiss() }.apply {
                background = ContextCompat.getDrawable(activity, R.drawable.bg_sheet_bottom)
                // Clickable so taps inside the panel are consumed and do not reach the root's
                // dismiss listener.
                isClickable = true
            }
        // Transparent, full-screen root: the panel sits at the bottom and a tap outside it dismisses.
        val root = FrameLayout(activity)
        root.addView(
            panel,
            FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM),
        )
        // Taps on the transparent area around the panel dismiss the dialog.
        root.setOnClickListener { dialog.dismiss() }
        dialog = Dialog(activity, R.style.Theme_Shuhe_DialogFull)
        dialog.setContentView(root)
        dialog.show()
        // The window is configured after show so that full-screen size, bottom gravity and a
        // transparent background apply to the shown window.
        dialog.window?.apply {
            // Edge to edge behind transparent status and navigation bars, with dark bar icons.
            ImmersiveBars.makeTransparent(this)
            setLayout(MATCH_PARENT, MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
        }
        // Bottom padding is replaced on each dispatch, so repeated insets do not stack; this also
        // overrides the 8dp bottom padding set in buildPanel. Example: density 2 and a 48px bar
        // inset give 16+48=64px.
        ViewCompat.setOnApplyWindowInsetsListener(panel) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Constant 8dp bottom gap plus the system-bar inset.
            view.updatePadding(bottom = bottomGap + systemBars.bottom)
            insets
        }
        // Requests an inset dispatch so the listener runs for the panel now attached to the dialog
        // window.
        panel.requestApplyInsets()
    }

    /**
     * Truncates toward zero: at density 2.625, 1dp becomes 2px and 16dp becomes 42px.
     */
    private fun dp(
        density: Float,
        value: Int,
    ) = (value * density).toInt()
}
