/*
 * Pairs a book with its percent progress value and selection flag.
 */
package com.zentano.shuhe.ui.library

import com.zentano.shuhe.data.db.BookEntity

data class LibraryItem(
    val book: BookEntity,
    val percent: Float,
    /** 是否被多选中。 */
    val selected: Boolean = false,
)
