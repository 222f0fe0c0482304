package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.sync.DavEngine
import com.zentano.shuhe.sync.WebDavClient

import org.json.JSONObject

/**
 * Exceptions from building the client or from resolving come back as a failed Result.
 */
internal suspend fun SyncActivity.resolveDavResult(item: DavEngine.ReviewItem, chosenId: String, merged: JSONObject): Result<Boolean> = runCatching {
    davEngine().resolve(WebDavClient(store.resolvedConfig()), store.resolvedRoot, item, chosenId, merged)
}
