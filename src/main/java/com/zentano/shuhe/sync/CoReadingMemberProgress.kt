/*
 * Holds one co-reading member's profile, role, reading progress values and read and join
 * timestamps.
 */
package com.zentano.shuhe.sync

data class CoReadingMemberProgress(
    val uid: String,
    val name: String,
    val avatar: String?,
    val role: Int,
    val progressPpm: Int,
    val progressSpine: Int?,
    val progressOffset: Int?,
    val lastReadAt: String?,
    val joinedAt: String?
)
