package com.zentano.shuhe.sync

import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class DavEngine(
    private val db: ShuheDatabase,
    private val historyRoot: String,
    private val generation: Long,
    private val generationRunning: Boolean,
    private val wifiRequired: Boolean,
    private val isWifi: () -> Boolean,
    private val localDevice: String,
    private val kinds: List<String>
) {
    private val remotePaths = mutableSetOf<String>()
    private val validated = mutableMapOf<Set<String>, Map<Pair<String, String>, List<DavEvent>>>()
    private var requests = 0
    private var received = 0L

    private suspend fun repairSessionNormalization(client: WebDavClient, localDevice: String) {
        for (repair in candidates(localDevice)) {
            val path = repair.row.path
            // 已在远端列表中的路径无需检查。
            if (path in remotePaths) continue
            currentCoroutineContext().ensureActive(); ensureCurrent(); requests += 1
            // 统计请求数与下载字节数。
            val data = client.getBytes(path); received += data?.size ?: 0
            // 远端缺失该文件时，在数据库事务中执行修复。
            if (data == null) {
                // Checked again after the suspending download, before the transaction writes.
                ensureCurrent()
                db.withTransaction { repairSessionNormalizationTransaction(repair, localDevice) }
            }
        }
    }

    /** 校验所选种类的事件图，并按 kind+key 分组缓存结果。 */
    private suspend fun validateGraph(
        selected: Set<String> = kinds.toSet()
    ): Map<Pair<String, String>, List<DavEvent>> {
        validated[selected]?.let { return it }
        val events = historyRows().filter { it.kind in selected }.map { event(it) }
        // Duplicate IDs must fail here, because associateBy below keeps only the last event per ID
        // and would hide the clash.
        require(events.map(DavEvent::id).distinct().size == events.size) { "同步事件 ID 碰撞" }
        val all = events.associateBy(DavEvent::id)
        // Every parent must lie within the selected kinds, or validation fails.
        require(events.all { it.parents.all(all::containsKey) }) { "同步数据尚不完整，等待前驱段" }
        // 以 kind+key 分组；逐组做因果合并校验，分组本身原样缓存并返回。
        val groups = events.groupBy { it.kind to it.key }
        groups.values.forEach { DavCausality.merge(it) }
        // The key is copied, so a mutable set passed in and changed later cannot alter the cached
        // entry.
        validated[selected.toSet()] = groups
        return groups
    }

}
