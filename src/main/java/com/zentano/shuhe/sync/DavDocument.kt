/*
 * Pairs optional document bytes with an optional etag. Generated equals compares the array by
 * reference.
 */
package com.zentano.shuhe.sync

data class DavDocument(
    val bytes: ByteArray?,
    val etag: String?
)
