/*
 * Orders candidates newest first by observedAt, swapping the arguments to get descending order.
 */
package com.zentano.shuhe.sync

private class ReadingResumeSelectComparator : Comparator<ResumeCandidate> {
    override fun compare(a: ResumeCandidate, b: ResumeCandidate): Int = compareValues(b.observedAt, a.observedAt)
}
