/*
 * Holds a chapter, an offset, and a page out of totalPages.
 */
package com.zentano.shuhe.sync

data class SessionPosition(
    val chapter: Int,
    val offset: Int,
    val page: Int,
    val totalPages: Int,
)
