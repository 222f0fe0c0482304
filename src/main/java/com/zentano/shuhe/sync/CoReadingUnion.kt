package com.zentano.shuhe.sync

/**
 * 同读高亮的并集收敛。
 * 先滤掉 `disabledGroups` 中组的行，再按 `spine↑ → start↑ → end↑ → uid↑` 稳定排序，
 * 最后按 peer highlight `uid` 去重（保留排序后的第一条）。
 *
 * `disabledGroups` 默认空集。
 */
object CoReadingUnion {

    fun byUid(
        rows: List<CoReadingPeerHighlight>,
        disabledGroups: Set<String> = emptySet(),
    ): List<CoReadingPeerHighlight> {
        // Because sorting comes before dedup, a repeated uid keeps its row with the lowest spine,
        // then start, then end.
        return rows.asSequence()
            .filter { it.groupUid !in disabledGroups }
            .sortedWith(
                compareBy<CoReadingPeerHighlight>({ it.spine }, { it.start }, { it.end }, { it.uid }),
            )
            .distinctBy { it.uid }
            .toList()
    }
}
