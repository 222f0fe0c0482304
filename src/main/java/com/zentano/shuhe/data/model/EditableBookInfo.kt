/*
 * Holds editable book metadata copied from a BookEntity. normalized trims every field and turns
 * blank optional fields into null, while a blank title stays an empty string.
 */
package com.zentano.shuhe.data.model

import com.zentano.shuhe.data.db.BookEntity

data class EditableBookInfo(
    val title: String,
    val author: String? = null,
    val publisher: String? = null,
    val publishedDate: String? = null,
    val identifier: String? = null,
    val language: String? = null,
    val description: String? = null
) {
    fun normalized(): EditableBookInfo = EditableBookInfo(
        title = title.trim(),
        author = author.clean(),
        publisher = publisher.clean(),
        publishedDate = publishedDate.clean(),
        identifier = identifier.clean(),
        language = language.clean(),
        description = description.clean()
    )

    companion object {
        // Copies the stored values as they are, without normalizing them.
        fun from(book: BookEntity) = EditableBookInfo(
            title = book.title,
            author = book.author,
            publisher = book.publisher,
            publishedDate = book.publishedDate,
            identifier = book.identifier,
            language = book.language,
            description = book.description
        )

        // Trims first, then maps null or whitespace-only input to null; e.g. "  Ann " becomes
        // "Ann" and "   " becomes null.
        private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
    }
}
