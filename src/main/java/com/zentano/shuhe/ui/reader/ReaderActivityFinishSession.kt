/*
 * Delegates to the recorder's finish, suspending until that call returns.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.sync.ReadingSessionRecorder

internal suspend fun finishSession(recorder: ReadingSessionRecorder) {
    recorder.finish()
}
