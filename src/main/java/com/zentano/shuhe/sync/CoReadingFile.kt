/*
 * Identifies a reader file by id and SHA-256 digest, with its format and size counts.
 */
package com.zentano.shuhe.sync

data class CoReadingFile(
    val readerFileId: String,
    val sha256: String,
    val format: String?,
    val charCount: Long,
    val chapterCount: Int
)
