/*
 * Pairs a stored folder with its book count for one list row.
 */
package com.zentano.shuhe.ui.library

import com.zentano.shuhe.data.db.FolderEntity

data class FolderItem(val folder: FolderEntity, val bookCount: Int)
