/*
 * Holds a folder id paired with an integer count.
 */
package com.zentano.shuhe.data.db

data class FolderCount(val folderId: Long, val count: Int)
