package com.zentano.shuhe.ui.library

/**
 * 书架排序模式（默认=最近阅读）。
 * "入书顺序"用 addedAt（导入时间）。
 */
enum class LibrarySort {
    /** 最近阅读：lastOpenedAt 降序；相同时按导入时间降序。 */
    RECENT,
    /** 入书顺序：addedAt 降序（最新导入在前）。 */
    ADDED,
    /** 书名 A→Z：按中文 Collator 排序。 */
    TITLE,
    /** 作者拼音 A→Z：作者缺失的沉底。同作者内按书名拼音。 */
    AUTHOR;

    companion object {
        val DEFAULT: LibrarySort = RECENT
        /**
         * Null or unrecognised names fall back to RECENT instead of throwing.
         */
        fun fromName(name: String?): LibrarySort =
            entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
