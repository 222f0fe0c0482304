/*
 * Describes where a chapter opens: at a numeric offset, at a string anchor, at its start or at its
 * last page.
 */
package com.zentano.shuhe.ui.reader

internal sealed class Restore {
    data class Offset(
        val value: Int,
    ) : Restore()

    data class Anchor(
        val value: String,
    ) : Restore()

    object Start : Restore()

    object LastPage : Restore()
}
