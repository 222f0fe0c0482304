/*
 * Calls the recorder's flush with its flag set to true, suspending meanwhile.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.sync.ReadingSessionRecorder

internal suspend fun flushSession(recorder: ReadingSessionRecorder) {
    recorder.flush(true)
}
