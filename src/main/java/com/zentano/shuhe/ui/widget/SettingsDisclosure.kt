/*
 * Turns a header row into a toggle that shows or hides a content view. Each click flips isExpanded
 * and calls render, which sets the content's visibility, turns the indicator and sets the row's
 * accessibility state text.
 */
package com.zentano.shuhe.ui.widget

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import com.zentano.shuhe.R
import com.zentano.shuhe.databinding.ViewSettingsDisclosureBinding

/**
 * A settings row that expands and collapses [content], rotating its indicator
 * and announcing the state for accessibility.
 */
class SettingsDisclosure(
    private val binding: ViewSettingsDisclosureBinding,
    private val content: View,
    @StringRes title: Int,
    initiallyExpanded: Boolean = false,
) {
    var isExpanded: Boolean = initiallyExpanded
        private set

    init {
        binding.label.setText(title)
        // The whole row is the click target, so it is described by the label's text.
        binding.root.contentDescription = binding.label.text
        binding.root.setOnClickListener {
            isExpanded = !isExpanded
            // Collapsing first clears any focus inside content and hides the soft keyboard, so a
            // hidden editor does not keep input.
            if (!isExpanded) {
                // Drop focus and hide the keyboard when collapsing over an editor.
                content.findFocus()?.clearFocus()
                val imm = binding.root.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(content.windowToken, 0)
            }
            render()
        }
        // Applies initiallyExpanded once at construction, before any click.
        render()
    }

    private fun render() {
        content.visibility = if (isExpanded) View.VISIBLE else View.GONE
        binding.indicator.rotation = if (isExpanded) 180f else 0f
        ViewCompat.setStateDescription(
            binding.root,
            binding.root.context.getString(
                if (isExpanded) R.string.settings_expanded else R.string.settings_collapsed,
            ),
        )
    }
}
