/*
 * Summarizes a co-reading group, including the caller's role and the shared book hash.
 */
package com.zentano.shuhe.sync

data class CoReadingGroup(
    val uid: String,
    val name: String,
    val ownerUserId: String,
    val memberCount: Int,
    val myRole: Int?,
    val aggregateProgressPpm: Int,
    val fileSha256: String,
    val format: String?
) {
    /**
     * Only role code 1 counts as owner; a null role never does.
     */
    val isOwner get() = myRole == 1
}
