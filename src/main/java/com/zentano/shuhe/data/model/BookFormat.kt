/*
 * Describes the supported book formats; lookups by id fall back to EPUB, while lookups by file
 * name return null for an unknown extension.
 */
package com.zentano.shuhe.data.model

/** 支持的书籍格式 */
enum class BookFormat(val id: String, val label: String, val extensions: List<String>) {
    EPUB("epub", "EPUB", listOf("epub")),
    MOBI("mobi", "MOBI", listOf("mobi", "prc", "azw")),
    AZW3("azw3", "AZW3", listOf("azw3")),
    FB2("fb2", "FB2", listOf("fb2")),
    TXT("txt", "TXT", listOf("txt")),
    DOCX("docx", "DOCX", listOf("docx"));

    companion object {
        fun fromId(id: String?): BookFormat =
            entries.find { it.id == id } ?: EPUB

        fun fromFileName(name: String): BookFormat? {
            // Takes the lowercased text after the last dot, so "a.AZW" maps to MOBI; a name with
            // no dot gives an empty extension, which no format lists.
            val ext = name.substringAfterLast('.', "").lowercase()
            return entries.find { ext in it.extensions }
        }

        /** 所有格式的显示标签 */
        fun getDisplayLabels(): String = entries.joinToString(" / ") { it.label }
    }
}
