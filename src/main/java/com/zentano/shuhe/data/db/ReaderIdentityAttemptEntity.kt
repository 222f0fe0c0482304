package com.zentano.shuhe.data.db

/**
 * rateLimitedUntil defaults to 0L when omitted; blockedReason may be null.
 */
data class ReaderIdentityAttemptEntity(
    val endpoint: String,
    val tokenFingerprint: String,
    val attempts: Int,
    val retryAt: Long,
    val blockedReason: String?,
    val rateLimitedUntil: Long = 0L,
)
