/*
 * Lists table-of-contents entries in a RecyclerView, indenting each by depth and marking those
 * whose spineIndex equals currentIndex with accent colour and bold. Clicks pass the bound entry to
 * onClick, and scrollToCurrent brings the first marked entry into view.
 */
package com.zentano.shuhe.ui.reader

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R
import com.zentano.shuhe.data.model.TocEntry
import com.zentano.shuhe.databinding.ItemTocBinding

class TocAdapter(
    private val entries: List<TocEntry>,
    private val currentIndex: Int,
    private val onClick: (TocEntry) -> Unit,
) : RecyclerView.Adapter<TocAdapter.Holder>() {

    class Holder(val binding: ItemTocBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemTocBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = entries.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = entries[position]
        val isCurrent = entry.spineIndex == currentIndex
        holder.binding.title.text = entry.title
        val density = holder.binding.title.resources.displayMetrics.density
        // Indent is 16dp plus 14dp per level, capped at depth 4: depth 2 gives 44dp, depth 6 gives
        // 72dp, then scaled to pixels.
        val paddingStart = (16 + 14 * entry.depth.coerceAtMost(4)) * density
        holder.binding.title.setPaddingRelative(paddingStart.toInt(), 0, holder.binding.title.paddingEnd, 0)
        val titleColorAttr = if (isCurrent) R.attr.shuhe_accent else R.attr.shuhe_ink
        holder.binding.title.setTextColor(
            MaterialColors.getColor(holder.binding.title, titleColorAttr)
        )
        // Colour and typeface are set in both branches so recycled holders don't keep the
        // highlight of a previous entry.
        holder.binding.title.setTypeface(null, if (isCurrent) Typeface.BOLD else Typeface.NORMAL)
        holder.binding.root.setOnClickListener { onClick(entry) }
    }

    fun scrollToCurrent(list: RecyclerView) {
        val index = entries.indexOfFirst { it.spineIndex == currentIndex }
        // With no matching entry the list stays where it is.
        if (index < 0) return
        // Posted so it runs once the list is laid out and its height is known; the entry lands a
        // third of the way down.
        list.post {
            (list.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(index, list.height / 3)
        }
    }
}
