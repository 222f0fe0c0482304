/*
 * Plain holder, not a Room table, pairing a highlight uid with its file hash and a nullable
 * version.
 */
package com.zentano.shuhe.data.db

data class ReaderFeedbackCandidate(
    val highlightUid: String,
    val fileSha256: String,
    val version: String?
)
