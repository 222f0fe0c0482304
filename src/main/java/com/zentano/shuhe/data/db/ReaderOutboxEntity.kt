package com.zentano.shuhe.data.db

/**
 * A new row starts with attempts, retryAt and autoMerges at zero; accountUid, blockedReason and
 * conflictJson may be null.
 */
data class ReaderOutboxEntity(
    val id: Long = 0,
    val partitionKey: String,
    val endpoint: String,
    val tokenFingerprint: String,
    val accountUid: String?,
    val kind: String,
    val entityUid: String,
    val fileSha256: String,
    val revision: Long,
    val payload: String,
    val dueAt: Long,
    val retryAt: Long = 0L,
    val attempts: Int = 0,
    val blockedReason: String? = null,
    val blockedCode: String? = null,
    val conflictJson: String? = null,
    val autoMerges: Int = 0,
    val updatedAt: Long,
    val localSnapshot: String? = null,
)
