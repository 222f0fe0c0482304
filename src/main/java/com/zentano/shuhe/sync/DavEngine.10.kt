package com.zentano.shuhe.sync

import androidx.room.withTransaction
import com.zentano.shuhe.data.db.DavEventEntity
import com.zentano.shuhe.data.db.DavPendingEntity
import com.zentano.shuhe.data.db.DavSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import org.json.JSONObject

internal class DavEngine(
    private val dao: DavSyncDao,
    private val local: SyncEngine,
    private val db: ShuheDatabase
) {
    lateinit var target: String
    private val parsed: MutableMap<String, DavEvent> = mutableMapOf()
    private val parsedBytes: MutableMap<String, ByteArray> = mutableMapOf()
    private val validated: MutableMap<Set<String>, Map<Pair<String, String>, List<DavEvent>>> = mutableMapOf()
    private var history: Map<String, DavEventEntity>? = null

    private fun describe(kind: String, value: JSONObject): String = when (kind) {
        "highlight" -> if (value.isNull("deletedAt")) "划线「${value.optString("text").take(24)}」 · ${value.optString("note", "无笔记")}"
        else "删除划线「${value.optString("text").take(24)}」"
        "book" -> if (value.isNull("deletedAt")) "保留《${value.optString("title")}》 · ${value.optString("author", "作者未填写")}"
        else "删除《${value.optString("title")}》"
        "session" -> "${value.optString("title", "阅读记录")} · ${value.optLong("durationMs") / 60000} 分钟"
        "progress", "progress2" -> "第 ${value.optInt("spine") + 1} 章 · 位置 ${value.optInt("offset")}"
        else -> "排版设置：字号 ${value.optInt("fontSize")}"
    }

    /** 按用户的选择解决一条冲突；冲突已变化或无法解决时返回 false。 */
    suspend fun resolve(client: WebDavClient, root: String, item: ReviewItem, chosenId: String?, merged: JSONObject? = null): Boolean {
        // Drop every cached parse and validation result so this check reads the remote state
        // afresh instead of reusing results from an earlier pass.
        history = null
        parsed.clear()
        parsedBytes.clear()
        validated.clear()
        bindTarget(requireVerified = true)
        // A conflict recorded for another target cannot be resolved here.
        if (item.targetKey != target) return false
        initializeTarget(root)
        fetchSegments(client, root, listOf("metadata", "progress", "progress2", "logs"))
        validateGraph()
        detectLocalChanges(root, setOf(item.kind), dao.state(target)?.deviceId.orEmpty())
        val candidates = validateGraph()[item.kind to item.key].orEmpty()
        val currentHeads = when (val merge = DavCausality.merge(candidates)) {
            is DavMerge.Conflict -> merge.heads.mapTo(mutableSetOf()) { it.id }
            is DavMerge.Resolved -> merge.heads
            null -> emptySet()
        }
        // The heads must match exactly the set the user reviewed; any new or vanished head means
        // the conflict changed underneath them.
        if (currentHeads != item.heads.toSet()) return false
        if (dao.conflicts(target).none { it.kind == item.kind && it.entityKey == item.key }) return false

        val value = when {
            // Copies via toString so setting "rejected" leaves the caller's object untouched.
            merged != null -> JSONObject(merged.toString()).put("rejected", false)
            chosenId != null -> {
                // Only a current head may be chosen, not any candidate of the merge.
                val chosen = candidates.firstOrNull { it.id == chosenId && it.id in currentHeads }?.value
                    ?: return false
                JSONObject(chosen.toString()).put("rejected", false)
            }
            else -> {
                // 未指定候选时以本机快照为准；本机没有该记录时退回第一个候选并标记为拒绝。
                val current = local.syncSnapshot(item.kind, dao.state(target)?.deviceId.orEmpty())[item.key]
                current?.let {
                    local.preservingLocalProjection(
                        item.kind,
                        it,
                        dao.appliedOne(target, item.kind, item.key)?.valueJson?.let(::JSONObject)
                    ).put("rejected", false)
                } ?: JSONObject(candidates.first().value.toString()).put("rejected", true)
            }
        }

        // Equal to currentHeads after the check above, so the new event supersedes every
        // conflicting head.
        val heads = item.heads.toSet()
        return db.withTransaction {
            // Rechecked inside the transaction because verification or the conflict row may have
            // changed since the earlier reads.
            if (dao.state(target)?.verified != true || dao.conflict(target, item.kind, item.key) == null) {
                return@withTransaction false
            }
            val event = DavEvent(
                root = root,
                type = item.kind,
                deviceId = dao.state(target)?.deviceId.orEmpty(),
                logicalKey = item.key,
                previousHeads = heads.toList(),
                value = value
            )
            // The pending event and the conflict deletion commit together or not at all.
            dao.insertPending(
                DavPendingEntity(
                    targetKey = target,
                    kind = event.type,
                    entityKey = event.logicalKey,
                    eventId = event.id,
                    previousHeads = heads.joinToString(","),
                    createdAt = event.createdAt
                )
            )
            dao.deleteConflict(target, item.kind, item.key)
            emitDeviceLog("sync.conflict.resolved", mapOf("kind" to item.kind))
            true
        }
    }

}
