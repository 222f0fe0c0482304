/*
 * Holds a co-read book's identifiers, file hash, format and display details.
 */
package com.zentano.shuhe.sync

data class CoReadingBook(val bookId: String, val sha256: String?, val format: String?, val title: String, val author: String?, val coverUrl: String?)
