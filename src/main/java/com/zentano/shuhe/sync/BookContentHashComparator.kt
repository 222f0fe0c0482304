/*
 * Orders BookEntity values by contentHash through compareValues, which sorts any null hash before
 * non-null ones.
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.BookEntity
import kotlin.comparisons.compareValues

/** 按内容哈希排序书籍。 */
class BookContentHashComparator : Comparator<BookEntity> {
    override fun compare(a: BookEntity, b: BookEntity): Int = compareValues(a.contentHash, b.contentHash)
}
