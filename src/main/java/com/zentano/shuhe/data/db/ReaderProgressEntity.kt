package com.zentano.shuhe.data.db

/**
 * Payload is held as a plain string; equality covers every field, payload included.
 */
data class ReaderProgressEntity(
    val partitionKey: String,
    val fileSha256: String,
    val deviceUid: String,
    val revision: Long,
    val observedAtMs: Long,
    val payload: String
)
