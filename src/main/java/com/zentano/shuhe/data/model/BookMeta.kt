package com.zentano.shuhe.data.model

/** 解析出的书籍元数据 */
data class BookMeta(
    val title: String,
    val author: String?,
    val language: String?,
    val format: BookFormat,
    val charCount: Int,
    val chapterCount: Int,
    val publisher: String? = null,
    val publishedDate: String? = null,
    val identifier: String? = null,
    val description: String? = null
)
