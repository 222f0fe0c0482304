/*
 * Each call builds a separate ReaderClient, and nothing is cached between calls.
 */
package com.zentano.shuhe.sync

// ReaderSyncEngine 的网关工厂：按给定目标新建一个 ReaderClient。
internal object ReaderGatewayFactory : (ReaderTarget) -> ReaderClient {
    override fun invoke(snapshot: ReaderTarget): ReaderClient = ReaderClient(snapshot)
}
