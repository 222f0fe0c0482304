/*
 * Reports why identity issuance is blocked for the configured target, keyed by its endpoint and
 * fingerprint.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ShuheDatabase

// 只读本地：未配置目标或没有身份签发记录时为 null，否则返回记录中的阻断原因。
internal suspend fun identityIssueLookup(context: Context): String? {
    val target = ReaderTargets.configured(context) ?: return null
    val dao = ShuheDatabase.get(context).readerSyncDao()
    // Also null when the record has no reason.
    return dao.identityAttempt(target.endpoint, target.fingerprint)?.blockedReason
}
