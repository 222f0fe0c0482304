package com.zentano.shuhe.data.db

/**
 * Ties an endpoint and tokenFingerprint to a non-null accountUid.
 */
data class ReaderIdentityEntity(
    val endpoint: String,
    val tokenFingerprint: String,
    val accountUid: String,
    val updatedAt: Long,
)
