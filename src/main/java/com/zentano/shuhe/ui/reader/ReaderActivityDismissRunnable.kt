/*
 * Wraps dismissing one AlertDialog in a Runnable so it can be posted.
 */
package com.zentano.shuhe.ui.reader

import androidx.appcompat.app.AlertDialog

internal class ReaderActivityDismissRunnable(private val dialog: AlertDialog) : Runnable {
    override fun run() {
        dialog.dismiss()
    }
}
