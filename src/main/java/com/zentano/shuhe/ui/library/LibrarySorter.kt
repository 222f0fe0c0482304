/*
 * Builds a comparator for the chosen shelf sort mode and returns a new sorted list, leaving the
 * input untouched.
 */
package com.zentano.shuhe.ui.library

import java.text.Collator
import java.util.Locale

/** 书架排序器：纯计算。 */
object LibrarySorter {
    /** 共享 Collator（strength=PRIMARY："About"/"about" 同键，大小写不影响名称比较）。 */
    private val collator: Collator = Collator.getInstance(Locale.CHINA).apply {
        // PRIMARY also ignores accents, so such titles tie and fall back to later tiebreaks.
        strength = Collator.PRIMARY
    }

    fun sort(items: List<LibraryItem>, by: LibrarySort): List<LibraryItem> {
        val cmp: Comparator<LibraryItem> = when (by) {
            LibrarySort.RECENT -> {
                // Equal open times fall back to newest import first.
                compareByDescending<LibraryItem> { it.book.lastOpenedAt }
                    .thenByDescending { it.book.addedAt }
            }
            LibrarySort.ADDED -> compareByDescending { it.book.addedAt }
            LibrarySort.TITLE -> {
                // 书名按拼音 A→Z；同名按 addedAt 降序稳定。
                val byTitle = Comparator<LibraryItem> { x, y -> collator.compare(x.book.title, y.book.title) }
                byTitle.thenByDescending { it.book.addedAt }
            }
            LibrarySort.AUTHOR -> {
                // 作者按拼音 A→Z；空作者沉底；同作者内按书名拼音，再按 addedAt 降序。
                val byAuthor = Comparator<LibraryItem> { x, y ->
                    val xa = x.book.author.orEmpty()
                    val ya = y.book.author.orEmpty()
                    when {
                        // Two blank authors tie, so anonymous books still order by title, then
                        // addedAt.
                        xa.isBlank() && ya.isBlank() -> 0
                        xa.isBlank() -> 1   // 空作者沉底
                        ya.isBlank() -> -1
                        else -> collator.compare(xa, ya)
                    }
                }
                byAuthor.thenComparator { x, y -> collator.compare(x.book.title, y.book.title) }
                    .thenByDescending { it.book.addedAt }
            }
        }
        // sortedWith is stable, so items tied on every key keep their incoming order.
        return items.sortedWith(cmp)
    }
}
