package com.zentano.shuhe.sync

import android.content.Context

/** Pulls and verifies the cloud progress of a book hash for the current target; null without a target. */
internal suspend fun pullProgress(
    context: Context,
    hash: String,
): Pair<ReaderTarget, String>? {
    // Without a current target this returns null and makes no request.
    val target = ReaderTargets.current(context) ?: return null
    val gateway = ReaderCooldownGateway(
        context = context,
        target = target,
        delegate = ReaderSyncEngine.gatewayFactory(target),
    )
    // Identity and pull both go through the cooldown wrapper.
    return ReaderProgressSync.pullVerified(
        context,
        hash,
        target,
        gateway.identity(),
        gateway,
    )
}
