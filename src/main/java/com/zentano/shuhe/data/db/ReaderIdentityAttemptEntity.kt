/*
 * Room table tracking identity lookup attempts per endpoint and token fingerprint, with retry
 * time, block reason and rate-limit end.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

@Entity(tableName = "reader_identity_attempt", primaryKeys = ["endpoint", "tokenFingerprint"])
data class ReaderIdentityAttemptEntity(
    val endpoint: String,
    val tokenFingerprint: String,
    val attempts: Int,
    val retryAt: Long,
    val blockedReason: String?,
    val rateLimitedUntil: Long = 0L,
)
