package com.zentano.shuhe.ui.library

/** 文件夹扫描进度快照。 */
data class ScanProgress(
    val folderName: String,
    val done: Int,
    val total: Int,
    val currentTitle: String,
)
