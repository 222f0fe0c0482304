/*
 * Field-level merging for sync conflicts, working on dot-separated paths through nested
 * JSONObjects. value reads a path, put writes or removes one, and merge copies a base record, then
 * overwrites the chosen paths with remote values. display and label give short text for a value
 * and a path key.
 */
package com.zentano.shuhe.ui.settings

import org.json.JSONObject

/**
 * 同步冲突字段级合并：以本地记录作底，按字段叠加选中的远端字段。
 * 纯函数，不修改传入的对象。
 */
object ConflictMerge {

    /** 读取字段路径的值（嵌套对象逐级下钻）。 */
    fun value(o: JSONObject?, path: String): Any? {
        var cur: Any? = o
        if (o == null) return null
        for (seg in path.split('.')) {
            val obj = cur as? JSONObject ?: return null
            // A key holding JSON null counts as missing, so value never returns JSONObject.NULL;
            // for example, {"a":{"b":null}} with path "a.b" gives null.
            cur = if (obj.has(seg) && !obj.isNull(seg)) obj.opt(seg) else return null
        }
        return cur
    }

    /** 在字段路径写值，中间层按需建 JSONObject；value 为 null / NULL 则移除该叶子。 */
    fun put(target: JSONObject, path: String, value: Any?) {
        val segs = path.split('.')
        var o = target
        // Any missing or non-object intermediate, such as a string, is replaced by a new empty
        // object, and the earlier value at that key is lost.
        for (seg in segs.dropLast(1)) {
            o = when (val child = o.opt(seg)) {
                is JSONObject -> child
                else -> JSONObject().also { o.put(seg, it) }
            }
        }
        val leaf = segs.last()
        if (value == null || value == JSONObject.NULL) o.remove(leaf) else o.put(leaf, value)
    }

    /**
     * 合并本地与远端：以本地行为底（本地为空时以远端为底），remoteFields 中的字段取远端值
     * （远端缺该字段则移除）。返回的是副本（含未变字段），可整行写库。
     */
    fun merge(local: JSONObject?, remote: JSONObject, remoteFields: Set<String>, fields: List<String>): JSONObject {
        // Round-tripping through toString makes a deep copy, so put never alters local or remote;
        // with local null, remote itself becomes the base.
        val merged = JSONObject((local ?: remote).toString())
        for (field in fields) {
            // Only paths listed in both fields and remoteFields are taken from remote; if remote
            // lacks one, value yields null and put removes it from the result.
            if (field in remoteFields) put(merged, field, value(remote, field))
        }
        return merged
    }

    /** 字段值的可读短文本（换行替换为空格，截断到 120 字符）。null/NULL → ""。 */
    fun display(value: Any?): String =
        if (value == null || value == JSONObject.NULL) "" else value.toString().replace('\n', ' ').take(120)

    /**
     * 同步冲突字段的展示标签（合并逻辑仍用原始路径）。未列出的字段原样返回。
     */
    fun label(field: String): String = when (field) {
        "title" -> "书名"
        "text" -> "原文"
        "note" -> "笔记"
        "style" -> "线型"
        "color" -> "颜色"
        "offset" -> "阅读位置"
        "start" -> "划线起点"
        "end" -> "划线终点"
        "percent" -> "阅读进度"
        "spine" -> "章节"
        "metadata.identifier", "metadata.publisher", "metadata.description",
        "metadata.language", "metadata.publishedDate",
        "identifier", "publisher", "description", "language", "published_date" -> "书目资料"
        "author" -> "作者"
        "annotation" -> "批注"
        "deletedAt" -> "删除状态"
        else -> field
    }
}
