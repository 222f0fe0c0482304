package com.zentano.shuhe.sync

/**
 * 一次身份校验的结果：书库根 + WebDAV 端点。
 *
 * [verifiedAt] 是那次校验发生的时刻，可能为空。
 */
data class CoReadingProfile(val root: String, val endpoint: String, val verifiedAt: String?)
