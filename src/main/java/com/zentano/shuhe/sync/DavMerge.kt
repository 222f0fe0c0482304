package com.zentano.shuhe.sync

import org.json.JSONObject

/** 合并结果。 */
sealed class DavMerge {
    /** 自动合并：value 为合并后的值，heads 为其头集合。 */
    data class Resolved(val value: JSONObject, val heads: Set<String>) : DavMerge()

    /** 冲突：列出各分支头。 */
    data class Conflict(val heads: List<DavEvent>) : DavMerge()
}
