/*
 * Holds the id, href, media type and properties strings of one OPF manifest entry.
 */
package com.zentano.shuhe.format.epub

internal data class ManifestItem(
    val id: String,
    val href: String,
    val mediaType: String,
    val properties: String,
)
