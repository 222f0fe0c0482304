/*
 * Resumes a waiting Boolean confirmation with false when its dialog is cancelled.
 */
package com.zentano.shuhe.ui.reader

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConfirmResumeCancelListener(private val continuation: CancellableContinuation<Boolean>) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        // The guard skips a continuation that is already resumed or cancelled, because resuming it
        // a second time would throw.
        if (continuation.isActive) continuation.resume(false)
    }
}
