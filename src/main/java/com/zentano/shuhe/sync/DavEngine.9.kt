package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.DavEventEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import org.json.JSONObject

class DavEngine(context: Context) {
    private var history: Map<String, DavEventEntity>? = null
    private val db = ShuheDatabase.get(context)
    private val local = SyncEngine(context)
    private val dao = db.davSyncDao()
    private var target: String = ""

    private val parsed: MutableMap<String, DavEvent> = mutableMapOf()
    private val parsedBytes: MutableMap<String, ByteArray> = mutableMapOf()
    private val validated: MutableMap<Set<String>, Map<Pair<String, String>, List<DavEvent>>> = mutableMapOf()

    suspend fun reviews(): List<ReviewItem> {
        history = null
        // Caches are rebuilt on every call so results from an earlier target are not reused.
        parsed.clear(); parsedBytes.clear(); validated.clear()
        if (!bindTarget(false)) return emptyList()
        val history = historyRows().associate { it.eventId to event(it) }
        val state = dao.state(target)
        val localDeviceId = state?.deviceId ?: ""
        val reviews = mutableListOf<ReviewItem>()
        dao.conflicts(target).forEach { conflict ->
            val heads = parseHeads(conflict.headIdsJson)
            val events = heads.mapNotNull { history[it] }
            // Skip the conflict unless every head id resolves to a history event, so a review
            // never shows only some of the competing versions.
            if (events.size != heads.size) return@forEach
            // 本地值取当前快照，再结合已应用的值做本地投影
            val localSnap = local.syncSnapshot(conflict.kind, localDeviceId)[conflict.entityKey]
            val localValue = localSnap?.let {
                local.preservingLocalProjection(
                    conflict.kind, it,
                    dao.appliedOne(target, conflict.kind, conflict.entityKey)?.let { a ->
                        JSONObject(a.valueJson)
                    },
                )
            }
            // 进度的键以书籍哈希开头，按哈希查书名
            val title = when (conflict.kind) {
                "progress", "progress2" -> {
                    // A key with no ':' is used whole as the hash.
                    val hash = conflict.entityKey.substringBefore(':')
                    db.bookDao().findByHash(hash)?.title ?: (hash.take(12) + "…")
                }
                "highlight" -> events.first().value.optString("text", "划线").take(24)
                "book" -> events.first().value.optString("title", "书籍")
                "session" -> events.first().value.optString("title", "阅读记录")
                else -> "排版设置"
            }
            // The local projection joins the comparison when it exists. Without a local snapshot,
            // only the heads are compared.
            val all = events.map { it.value } + listOfNotNull(localValue)
            val fields = all.flatMap { fieldsOf(it).keys }.toSet()
            // A field differs when its values across the heads and the local projection are not
            // all equal. A key absent from one value but set in another counts as differing.
            val diffFields = fields.filter { k ->
                all.map { fieldsOf(it)[k] }.distinct().size > 1
            // 时间戳字段不计入差异
            }.filterNot { it in setOf("updatedAt", "createdAt", "addedAt", "lastOpenedAt") }
            reviews += ReviewItem(
                target,
                conflict.kind,
                conflict.entityKey,
                title,
                heads,
                localValue,
                localValue?.let { reviewDetails(diffFields, it) },
                events.map { event ->
                    Candidate(
                        event.id,
                        event.device,
                        event.value,
                        describe(conflict.kind, event.value) +
                            if (diffFields.isEmpty()) "" else " · " + reviewDetails(diffFields, event.value),
                    )
                },
                diffFields.joinToString("、") { fieldLabel(it) },
                diffFields.toList(),
            )
        }
        return reviews
    }

    private fun reviewDetails(fields: List<String>, value: JSONObject): String =
        fields.joinToString("；") { field ->
            "${fieldLabel(field)}：${fieldsOf(value)[field] ?: "空"}"
        }

    private fun fieldsOf(value: JSONObject): Map<String, String?> {
        val fields = linkedMapOf<String, String?>()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val child = value.opt(key)
            // Only the "metadata" object is flattened, one level deep, into "metadata.<key>"
            // fields. Any other nested object is compared as its whole string form.
            if (child is JSONObject && key == "metadata") {
                val nestedKeys = child.keys()
                while (nestedKeys.hasNext()) {
                    val nested = nestedKeys.next()
                    fields["metadata.$nested"] = child.opt(nested)?.takeIf { it != JSONObject.NULL }?.toString()
                }
            } else {
                // JSON null and a missing key both map to Kotlin null, so they compare as equal
                // when looking for differing fields.
                fields[key] = child?.takeIf { it != JSONObject.NULL }?.toString()
            }
        }
        return fields
    }

    /**
     * Unknown fields fall back to their raw key.
     */
    private fun fieldLabel(field: String): String = when (field) {
        "title" -> "书名"; "author" -> "作者"; "metadata" -> "书目资料"
        "metadata.language" -> "语言"; "metadata.publisher" -> "出版社"
        "metadata.identifier" -> "编号"; "metadata.publishedDate" -> "出版日期"
        "metadata.description" -> "简介"
        "text" -> "原文"; "color" -> "颜色"; "style" -> "线型"; "note" -> "笔记"
        "start", "end" -> "划线范围"
        "spine", "offset", "percent" -> "阅读位置"
        "deletedAt" -> "删除状态"
        else -> field
    }

}
