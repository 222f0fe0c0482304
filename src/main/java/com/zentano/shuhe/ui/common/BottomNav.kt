/*
 * Styles and wires the bottom navigation for the active TopTab, taking each tab's button, icon,
 * label, icons and description from ids stored on the tab. The active tab gets the accent colour,
 * its active icon and a bold label; the others use the secondary ink colour and a normal label.
 * Tabs whose button is not in root are skipped, while a present button whose icon or label is
 * missing throws.
 */
package com.zentano.shuhe.ui.common

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R

object BottomNav {
    fun bind(root: View, active: TopTab, onSelect: (TopTab) -> Unit) {
        TopTab.entries.forEach { tab ->
            val item = root.findViewById<View>(tab.buttonId) ?: return@forEach
            val icon = root.findViewById<ImageView>(tab.iconId)!!
            val label = root.findViewById<TextView>(tab.labelId)!!
            val selected = tab == active
            val color = MaterialColors.getColor(
                root,
                if (selected) R.attr.shuhe_accent else R.attr.shuhe_ink_secondary
            )
            icon.setImageResource(if (selected) tab.iconActive else tab.iconIdle)
            icon.imageTintList = ColorStateList.valueOf(color)
            label.setTextColor(color)
            label.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            item.contentDescription = root.context.getString(tab.descriptionId)
            item.isSelected = selected
            item.setOnClickListener {
                // Tapping the current tab does nothing; only other tabs call onSelect.
                if (tab != active) onSelect(tab)
            }
        }
    }
}
