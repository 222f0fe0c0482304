package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.DavEngine
import com.zentano.shuhe.sync.SyncScheduler
import com.zentano.shuhe.sync.WebDavClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SyncActivity.confirmBatchDavSync(items: List<DavEngine.ReviewItem>, latestRemote: Boolean) {
    val config = store.resolvedConfig()
    val client = WebDavClient(config)
    // Pair of (resolved count, count that could not be resolved any more)
    val result = withContext(Dispatchers.IO) {
        var handled = 0
        var changed = 0
        items.forEach { item ->
            val remote = if (latestRemote) item.candidates.maxByOrNull { it.value.optLong("updatedAt") } else null
            // Asked for the newest remote but no candidates exist, so nothing is resolved.
            if (latestRemote && remote == null) {
                changed++
                return@forEach
            }
            val ok = runCatching { davEngine().resolve(client, store.resolvedRoot, item, remote?.id) }.getOrDefault(false)
            if (ok) handled++ else changed++
        }
        handled to changed
    }
    setBusy(false)
    setStatus(
        if (result.second == 0) "已处理 ${result.first} 项冲突"
        else "已处理 ${result.first} 项，${result.second} 项状态已变化，请刷新后重试"
    )
    refreshDavConflicts()
    // A full sync is requested only when at least one conflict was resolved.
    if (result.first > 0) SyncScheduler.requestFull(this)
}
