package com.zentano.shuhe.sync

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 「需要关注」入口的计数来源，直接订阅 [SyncStatusProjection] 的快照。
 *
 * 计数 = 各源“待解决问题”数：dav 取 dav 快照的 issueCount，note 取 reader 快照的
 * issueCount；合计即「需要关注」总数。
 */
object SyncIssues {
    /**
     * total adds both sources, so 2 dav issues and 3 reader issues give 5.
     */
    data class Counts(val dav: Int = 0, val note: Int = 0) { val total get() = dav + note }

    fun counts(context: Context): Flow<Counts> =
        SyncStatusProjection.observe(context).map { s ->
            Counts(dav = s.dav.issueCount, note = s.reader.issueCount)
        }
}
