/*
 * Set helpers that compare cached group uids against the visible list: one returns the uids no
 * longer present, the other keeps only those still present.
 */
package com.zentano.shuhe.sync

/**
 * 「这个分组还在不在」的判定：以可见分组列表为准，列表里没有的分组视为已不存在。
 */
object CoReadingPrune {

    /**
     * 本地缓存里有、但可见分组列表里已经没有的 uid。
     * 缓存为空时返回空集。
     */
    fun staleGroupUids(cached: Collection<String>, active: Collection<String>): Set<String> {
        if (cached.isEmpty()) return emptySet()
        val liveUids = active.toSet()
        return cached.filterTo(mutableSetOf()) { it !in liveUids }
    }

    /** 面板状态裁剪：只保留仍在可见列表里的分组的开关（包括被关掉的）。 */
    fun retainedGroupUids(kept: Collection<String>, active: Collection<String>): Set<String> {
        if (kept.isEmpty()) return emptySet()
        // Converting to a set makes each membership test a hash lookup.
        val liveUids = active.toSet()
        return kept.filterTo(mutableSetOf()) { it in liveUids }
    }
}
