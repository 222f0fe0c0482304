/*
 * Lists folders with their book count, last scan time and scan and remove buttons; each button
 * passes the bound FolderItem to its callback. The scanning flag applies to every row: while it is
 * true all buttons are disabled and dimmed, and changing it rebinds every current row. DIFF
 * matches rows by folder id.
 */
package com.zentano.shuhe.ui.library

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ItemFolderBinding

class FolderAdapter(
    private val onScan: (FolderItem) -> Unit,
    private val onRemove: (FolderItem) -> Unit
) : ListAdapter<FolderItem, FolderAdapter.Holder>(DIFF) {

    /** 扫描中禁用所有条目的按钮，状态变化时整体重绘。 */
    var scanning: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                // Rebinds every current row so each row's buttons pick up the new flag.
                notifyItemRangeChanged(0, itemCount)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemFolderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(getItem(position))

    inner class Holder(private val binding: ItemFolderBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: FolderItem) {
            val ctx = binding.root.context
            binding.name.text = item.folder.name
            // A lastScanAt of zero or less is shown as never scanned.
            binding.meta.text = if (item.folder.lastScanAt <= 0) {
                ctx.getString(R.string.folder_meta_never, item.bookCount)
            } else {
                // Gives a relative phrase at minute resolution, measured from bind time. It does
                // not refresh until the row is rebound.
                val ago = DateUtils.getRelativeTimeSpanString(
                    item.folder.lastScanAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
                )
                ctx.getString(R.string.folder_meta, item.bookCount, ago)
            }

            binding.btnScan.isEnabled = !scanning
            binding.btnRemove.isEnabled = !scanning
            // The 0.38 alpha visually dims the disabled buttons.
            binding.btnScan.alpha = if (scanning) 0.38f else 1f
            binding.btnRemove.alpha = if (scanning) 0.38f else 1f
            binding.btnScan.setOnClickListener { onScan(item) }
            binding.btnRemove.setOnClickListener { onRemove(item) }
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<FolderItem>() {
            override fun areItemsTheSame(a: FolderItem, b: FolderItem) = a.folder.id == b.folder.id
            override fun areContentsTheSame(a: FolderItem, b: FolderItem) = a == b
        }
    }
}
