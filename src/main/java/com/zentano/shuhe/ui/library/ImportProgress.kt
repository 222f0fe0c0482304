package com.zentano.shuhe.ui.library

/** 导入进度快照。 */
data class ImportProgress(val done: Int, val total: Int, val title: String)
