/*
 * Combines a co-reading group with its optional file, book and delivery; sha256 and format come
 * from the file, falling back to the book.
 */
package com.zentano.shuhe.sync

data class CoReadingInboxItem(
    val group: CoReadingGroup,
    val file: CoReadingFile?,
    val book: CoReadingBook?,
    val delivery: CoReadingDelivery?
) {
    val sha256: String? get() = file?.sha256 ?: book?.sha256
    val format: String? get() = file?.format ?: book?.format
}
