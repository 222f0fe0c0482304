package com.zentano.shuhe.data.db

/**
 * legacyDigest and legacyValidator are nullable, so a row may lack either one.
 */
data class DavStateEntity(
    val target: String,
    val deviceId: String,
    val nextSequence: Long,
    val importedV1: Boolean,
    val legacyDigest: String?,
    val legacyValidator: String?
)
