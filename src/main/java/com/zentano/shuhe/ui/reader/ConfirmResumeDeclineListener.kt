/*
 * Button listener that resumes a waiting confirmation with false, so a decline and a cancel give
 * callers the same answer.
 */
package com.zentano.shuhe.ui.reader

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConfirmResumeDeclineListener(private val continuation: CancellableContinuation<Boolean>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // No-op once the continuation is resumed or cancelled.
        if (continuation.isActive) continuation.resume(false)
    }
}
