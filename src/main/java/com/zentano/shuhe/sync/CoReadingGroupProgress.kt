/*
 * Pairs per-member progress entries with the group's aggregate progress in ppm.
 */
package com.zentano.shuhe.sync

data class CoReadingGroupProgress(
    val members: List<CoReadingMemberProgress>,
    val aggregatePpm: Int
)
