package com.zentano.shuhe.data.model

/**
 * 一条目录项 → spine 下标 + (可选)片段锚。
 * depth 为层级深度。
 */
data class TocEntry(val spineIndex: Int, val title: String, val anchor: String? = null, val depth: Int = 0)
