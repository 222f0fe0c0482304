/*
 * Abstracts one reader server connection. Only identity and send must be implemented. Each
 * optional pull or feedback call throws ReaderApiException with code 404 by default, and its
 * matching supports flag defaults to false, so an implementation opts in by overriding both.
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.ReaderOutboxEntity
import org.json.JSONObject

/** 光语服务端网关。 */
interface ReaderGateway {
    fun identity(): String
    fun supportsProgress(): Boolean = false
    fun supportsChanges(): Boolean = false
    fun supportsFeedback(): Boolean = false
    fun supportsHighlightPull(): Boolean = false
    /**
     * Null unless an implementation exposes transport metrics.
     */
    fun wireMetrics(): HttpTransport.Metrics? = null

    fun pullProgress(payload: JSONObject): JSONObject =
        throw ReaderApiException(404, "服务端尚未支持阅读位置")

    fun pullChanges(payload: JSONObject): JSONObject =
        throw ReaderApiException(404, "服务端尚未支持变更流")

    fun feedbackCheck(payload: JSONObject): JSONObject =
        throw ReaderApiException(404, "光语服务端尚未支持洞察回传")

    fun feedbackPage(payload: JSONObject): JSONObject =
        throw ReaderApiException(404, "光语服务端尚未支持洞察回传")

    fun pullHighlights(payload: JSONObject): JSONObject =
        throw ReaderApiException(404, "光语服务端尚未支持划线拉取")

    /**
     * Required of every implementation: delivers one outbox row and returns the resulting
     * JSONObject.
     */
    fun send(row: ReaderOutboxEntity): JSONObject
}
