/*
 * Screen snapshot whose defaults mean an empty shelf, no search, recent-first sorting and no
 * selection.
 */
package com.zentano.shuhe.ui.library

data class LibraryUiState(
    val items: List<LibraryItem> = emptyList(),
    val bookCount: Int = 0,
    val query: String = "",
    /** 排序模式（默认=最近阅读）。 */
    val sort: LibrarySort = LibrarySort.DEFAULT,
    // 多选批量管理
    /** 被勾选个数。 */
    val selectedCount: Int = 0,
    /** 是否处于多选态。 */
    val editing: Boolean = false,
)
