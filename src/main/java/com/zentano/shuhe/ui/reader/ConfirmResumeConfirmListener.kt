/*
 * Button listener that resumes a waiting Boolean confirmation with true, whichever button index is
 * passed.
 */
package com.zentano.shuhe.ui.reader

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConfirmResumeConfirmListener(private val continuation: CancellableContinuation<Boolean>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Skipped if another listener or cancellation has already finished the continuation.
        if (continuation.isActive) continuation.resume(true)
    }
}
