package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 书签：记录某本书的某个阅读位置（[spineIndex] 章节 + [charOffset] 字符偏移）。 */
@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: Long,
    val spineIndex: Int,
    /** 书签位置的字符偏移。 */
    val charOffset: Int,
    /** 记录时的章节标题。 */
    val chapterTitle: String?,
    /** 记录时的段落摘要。 */
    val excerpt: String?,
    /** 收藏时间。 */
    val createdAt: Long
)
