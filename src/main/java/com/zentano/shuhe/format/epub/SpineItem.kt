package com.zentano.shuhe.format.epub

/**
 * OPF spine 中的一项。
 */
internal data class SpineItem(
    val idref: String,
    val href: String,
    val mediaType: String,
)
