package com.zentano.shuhe.ui.library

const val ROOT_FOLDER_NAME = "内部存储"

/** 把 SAF 文档树 id 转成文件夹显示名：路径末段当名字；根（空路径）叫内部存储。 */
fun folderNameFromTreeId(treeId: String): String {
    // Without a colon the whole id is the path; "primary:Books/Novels" gives "Novels".
    val path = treeId.substringAfter(':', treeId).trim('/')
    if (path.isEmpty()) return ROOT_FOLDER_NAME
    return path.substringAfterLast('/').trim().ifBlank { ROOT_FOLDER_NAME }
}
