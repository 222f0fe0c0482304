/*
 * Renders highlights as RecyclerView rows, each with a style icon tinted by the highlight colour
 * (or by the ink colour in monochrome), trimmed text, number, title, creation date, an optional
 * note and reader-feedback tags built as views at bind time. The highlight list arrives through
 * ListAdapter and is diffed. Feedback rows, book titles and the showBookTitle flag sit outside the
 * diffed items, so changing any of them rebinds every row. Each bind hands its item to the click
 * callbacks.
 */
package com.zentano.shuhe.ui.highlight

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderFeedbackEntity
import com.zentano.shuhe.data.model.HighlightColor
import com.zentano.shuhe.data.model.HighlightStyle
import com.zentano.shuhe.databinding.ItemHighlightBinding
import com.zentano.shuhe.sync.ReaderWire
import com.zentano.shuhe.ui.common.HighlightIcons
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HighlightAdapter(
    private val onClick: (HighlightEntity) -> Unit,
    private val onCopy: (HighlightEntity) -> Unit,
    private val onEdit: (HighlightEntity) -> Unit,
    private val onDelete: (HighlightEntity) -> Unit,
    private val monochrome: () -> Boolean = { false },
) : ListAdapter<HighlightEntity, HighlightAdapter.Holder>(DIFF) {

    // Keyed by highlightUid, but bind looks rows up with ReaderWire.toUuid(item.uid), so a row
    // only appears when those two forms are equal.
    private var feedback = emptyMap<String, ReaderFeedbackEntity>()
    private var bookTitles = emptyMap<Long, String>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    var showBookTitle: Boolean = false
        set(value) {
            // Setting the same value skips a full rebind; a real change must rebind all rows
            // because the diff never sees this flag.
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    fun setFeedback(rows: List<ReaderFeedbackEntity>) {
        // If two rows share a highlightUid, associateBy keeps the later one. This always rebinds,
        // even when the rows are unchanged.
        feedback = rows.associateBy { it.highlightUid }
        notifyDataSetChanged()
    }

    fun setBookTitles(titles: Map<Long, String>) {
        // Map equality compares entries, so passing an equal but new map costs nothing.
        if (titles == bookTitles) return
        bookTitles = titles
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemHighlightBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(getItem(position))

    inner class Holder(private val binding: ItemHighlightBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: HighlightEntity) {
            val color = HighlightColor.fromId(item.color)
            val style = HighlightStyle.fromId(item.style)
            // Read on each bind, so a theme switch only shows on rows that get rebound.
            val grayscale = monochrome()
            binding.shapeIcon.setImageResource(HighlightIcons.iconFor(style))
            binding.shapeIcon.setColorFilter(
                if (grayscale) MaterialColors.getColor(binding.root, R.attr.shuhe_ink) else color.line,
                PorterDuff.Mode.SRC_IN,
            )
            binding.colorLabel.text = color.label
            // In grayscale the icon tint no longer tells colours apart, so the text label is shown
            // instead.
            binding.colorLabel.isVisible = grayscale
            binding.text.text = item.text.trim()
            binding.number.text = "#${item.number}"
            // With book titles on, a bookId that has no entry falls back to the chapter title, and
            // a null chapter title gives empty text.
            binding.title.text = if (showBookTitle) bookTitles[item.bookId] ?: item.chapterTitle.orEmpty() else item.chapterTitle.orEmpty()
            binding.date.text = dateFormat.format(Date(item.createdAt))
            val note = item.note?.trim().orEmpty()
            binding.note.text = note
            binding.note.isVisible = note.isNotEmpty()
            val feedbackEntity = feedback[ReaderWire.toUuid(item.uid)]
            val context = binding.root.context
            // Holders are recycled, so the previous item's tag views and description are cleared
            // before new ones are built.
            binding.feedbackStats.removeAllViews()
            binding.feedbackStats.contentDescription = null
            binding.feedbackStats.isVisible = GuangyuFeedback.hasContent(feedbackEntity)
            // The null check repeats what hasContent tests so the compiler treats the entity as
            // non-null inside the block.
            if (feedbackEntity != null && GuangyuFeedback.hasContent(feedbackEntity)) {
                // Converts dp to pixels: at density 2.0 the 16dp icon is 32 px and the 14dp gap is
                // 28 px.
                val density = context.resources.displayMetrics.density
                val tags = GuangyuFeedback.tags(context, feedbackEntity)
                binding.feedbackStats.contentDescription = GuangyuFeedback.tagsDescription(context, feedbackEntity)
                tags.forEachIndexed { index, tag ->
                    val tint = MaterialColors.getColor(binding.root, tag.colorAttr)
                    val tagTint = ColorStateList.valueOf(tint)
                    val iconView = ImageView(context).apply {
                        setImageResource(tag.iconRes)
                        imageTintList = tagTint
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = null
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }
                    // A count view is built only when the tag carries a count; otherwise the tag
                    // is icon-only.
                    val countView = tag.count?.let { count ->
                        TextView(context).apply {
                            text = count.toString()
                            textSize = 14f
                            isSingleLine = true
                            includeFontPadding = false
                            setTextColor(tint)
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        }
                    }
                    val tagView = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        contentDescription = tag.label
                        // Each tag row is one accessibility node labelled with tag.label, while
                        // its icon and count are hidden from it.
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                        addView(iconView, LinearLayout.LayoutParams((16 * density).toInt(), (16 * density).toInt()))
                        if (countView != null) {
                            addView(countView, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ).apply { marginStart = (4 * density).toInt() })
                        }
                    }
                    tagView.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        // Tags are spaced 14dp apart, with no margin after the last so the row
                        // ends flush.
                        marginEnd = if (index == tags.lastIndex) 0 else (14 * density).toInt()
                    }
                    binding.feedbackStats.addView(tagView)
                }
            }
            // With no feedback entity, or a blank preview, the preview line is hidden.
            val text = feedbackEntity?.let { GuangyuFeedback.preview(it) }.orEmpty()
            binding.feedback.text = text
            binding.feedback.isVisible = text.isNotBlank()
            // Listeners are reassigned on every bind so they capture this item rather than
            // whatever the recycled holder showed last.
            binding.root.setOnClickListener { onClick(item) }
            binding.text.setOnClickListener { onClick(item) }
            binding.title.setOnClickListener { onClick(item) }
            binding.btnCopy.setOnClickListener { onCopy(item) }
            binding.btnEdit.setOnClickListener { onEdit(item) }
            binding.btnDelete.setOnClickListener { onDelete(item) }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<HighlightEntity>() {
            // Rows match by database id, and their contents are compared with equals to decide
            // whether to rebind.
            override fun areItemsTheSame(a: HighlightEntity, b: HighlightEntity) = a.id == b.id
            override fun areContentsTheSame(a: HighlightEntity, b: HighlightEntity) = a == b
        }
    }
}
