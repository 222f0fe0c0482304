package com.zentano.shuhe.sync

/**
 * 「共读」一轮同步的结果。
 * - [groups]：分组数
 * - [imported]：导入数
 * - [pending]：待处理数
 * - [failed]：失败数
 * - [message]：错误说明，null 表示正常
 */
data class CoReadingReport(
    val groups: Int = 0,
    val imported: Int = 0,
    val pending: Int = 0,
    val failed: Int = 0,
    val message: String? = null,
) {
    /** 本轮有分组、导入或失败时为 true；只有 pending 不算。 */
    val hasWork: Boolean get() = groups > 0 || imported > 0 || failed > 0
}
