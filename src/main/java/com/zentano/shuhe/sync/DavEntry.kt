/*
 * Describes one listed file or directory with size, modification time and optional digest.
 */
package com.zentano.shuhe.sync

internal data class DavEntry(
    val path: String,
    val isDirectory: Boolean,
    val size: Long,
    val lastModified: Long,
    val contentSha256: String? = null,
)
