/*
 * A WebView that wraps each action-mode callback it starts. Two optional hooks let callers
 * customize the selection menu and learn when the mode ends.
 */
package com.zentano.shuhe.ui.reader

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.webkit.WebView

class ReaderWebView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : WebView(context, attrs, defStyleAttr) {
        var onSelectionActionMode: ((ActionMode, Menu) -> Boolean)? = null
        var onSelectionActionModeEnded: ((ActionMode) -> Unit)? = null

        override fun startActionMode(callback: ActionMode.Callback): ActionMode? =
            super.startActionMode(wrap(callback))

        override fun startActionMode(
            callback: ActionMode.Callback,
            type: Int,
        ): ActionMode? = super.startActionMode(wrap(callback), type)

        private fun wrap(callback: ActionMode.Callback): ActionMode.Callback {
            // A callback that is already wrapped is returned unchanged, so the hooks are not
            // layered twice.
            if (callback is SelectionActionModeCallback) return callback
            return SelectionActionModeCallback(
                delegate = callback,
                onDestroyed = { mode -> onSelectionActionModeEnded?.invoke(mode) },
                customize = { mode, menu ->
                    onSelectionActionMode?.invoke(mode, menu) ?: false
                },
            )
        }
    }
