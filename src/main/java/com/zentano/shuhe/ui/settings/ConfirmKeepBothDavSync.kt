package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.DavEngine
import com.zentano.shuhe.sync.SyncEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SyncActivity.confirmKeepBothDavSync(item: DavEngine.ReviewItem, candidate: DavEngine.Candidate) {
    // The local highlight is copied first. The remote candidate is applied only after a copy
    // exists, so both versions are kept.
    val localId = withContext(Dispatchers.IO) { SyncEngine(this@confirmKeepBothDavSync).copyHighlightForConflict(item.key) }
    if (localId == null) {
        setStatus("无法复制本机划线，请刷新后重试")
        return
    }
    resolveDav(item, candidate.id, null)
}
