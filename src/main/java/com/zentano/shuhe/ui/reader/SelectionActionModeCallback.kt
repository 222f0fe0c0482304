/*
 * Wraps another ActionMode.Callback so a selection menu can be adjusted after the wrapped callback
 * builds or prepares it. Creation and preparation run the delegate first, then the customize
 * lambda; clicks, destruction and content-rect queries go to the delegate, with onDestroyed called
 * after it. A throwing customize is logged and treated as no change, so the menu still appears.
 */
package com.zentano.shuhe.ui.reader

import android.graphics.Rect
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View

internal class SelectionActionModeCallback(
    private val delegate: ActionMode.Callback,
    private val onDestroyed: (ActionMode) -> Unit = {},
    private val customize: (mode: ActionMode, menu: Menu) -> Boolean,
) : ActionMode.Callback2() {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        if (!delegate.onCreateActionMode(mode, menu)) return false
        customizeSafely(mode, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val delegated = delegate.onPrepareActionMode(mode, menu)
        val customized = customizeSafely(mode, menu)
        // The menu counts as updated if either side changed it, so edits made by customize alone
        // still refresh it.
        return delegated || customized
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return delegate.onActionItemClicked(mode, item)
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        delegate.onDestroyActionMode(mode)
        onDestroyed(mode)
    }

    override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
        val inner = delegate
        // Only a Callback2 delegate can place the menu; otherwise the default rect spanning the
        // whole view is used.
        if (inner is ActionMode.Callback2) {
            inner.onGetContentRect(mode, view, outRect)
        } else {
            super.onGetContentRect(mode, view, outRect)
        }
    }

    private fun customizeSafely(mode: ActionMode, menu: Menu): Boolean {
        return try {
            customize(mode, menu)
        } catch (error: Throwable) {
            Log.w("SelectionMenu", "Unable to customize selection actions", error)
            false
        }
    }
}
