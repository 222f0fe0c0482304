/*
 * Pairs a resume candidate with the progress before and after applying it.
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.ProgressEntity

internal data class AppliedResume(val candidate: ResumeCandidate, val previous: ProgressEntity?, val applied: ProgressEntity)
