/*
 * Sends pending outbox rows and pull requests to the reading sync server over HTTP, and turns
 * every response into either its data object or a ReaderApiException. identity() must succeed
 * first: it requires protocol version 1 and a lowercase UUID account id, then sets four capability
 * flags from the capabilities array. The supports methods only report those flags, which start
 * false. Every request goes through call(), which sends the token and JSON headers, leaves
 * redirects unfollowed, caps response size and maps status codes to exceptions. send() picks the
 * method, path and body from the row kind before calling call().
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.ReaderOutboxEntity
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** 光语阅读同步接口的客户端。 */
class ReaderClient(private val target: ReaderTarget) : ReaderGateway {
    /**
     * These flags stay false until identity() reaches its capability checks; if a version or
     * account check fails, the flags keep whatever values they had before.
     */
    private var changesSupported = false
    private var highlightPullSupported = false
    private var progressSupported = false
    private var feedbackSupported = false

    private val transport = HttpTransport()

    override fun wireMetrics(): HttpTransport.Metrics = transport.metrics()
    override fun supportsChanges(): Boolean = changesSupported

    override fun pullChanges(payload: JSONObject): JSONObject =
        call("POST", "/app/reader/changes/pull", payload.toString())

    override fun identity(): String {
        val data = call("GET", "/app/reader/identity", null)
        // Any protocol_version that does not read as 1 rejects the server before the account id or
        // capabilities are looked at.
        if (ReaderWire.integer(data.opt("protocol_version")) != 1L) {
            throw ReaderApiException(0, "光语阅读同步版本不兼容")
        }
        val accountUid = data.optString("account_uid")
        // matches() needs the whole string to fit, so an uppercase UUID or one with extra
        // characters is rejected.
        if (!accountUid.matches(UUID_REGEX)) throw ReaderApiException(0, "光语未返回有效账号标识")
        val capabilities = data.optJSONArray("capabilities")
        // Each flag needs an exact string in the array; a missing array turns all four off.
        changesSupported = capabilities != null && (0 until capabilities.length()).any {
            capabilities.optString(it) == "change_feed_v1"
        }
        highlightPullSupported = capabilities != null && (0 until capabilities.length()).any {
            capabilities.optString(it) == "highlight_pull_v1"
        }
        progressSupported = capabilities != null && (0 until capabilities.length()).any {
            capabilities.optString(it) == "reading_progress_v1"
        }
        feedbackSupported = capabilities != null && (0 until capabilities.length()).any {
            capabilities.optString(it) == "highlight_feedback_v1"
        }
        return accountUid
    }

    override fun supportsHighlightPull(): Boolean = highlightPullSupported
    override fun supportsProgress(): Boolean = progressSupported

    override fun pullProgress(payload: JSONObject): JSONObject =
        call("POST", "/app/reader/progress/pull", payload.toString())

    override fun supportsFeedback(): Boolean = feedbackSupported

    override fun feedbackCheck(payload: JSONObject): JSONObject =
        call("POST", "/app/reader/highlights/feedback/check", payload.toString())

    override fun feedbackPage(payload: JSONObject): JSONObject =
        call("POST", "/app/reader/highlights/feedback", payload.toString())

    override fun pullHighlights(payload: JSONObject): JSONObject =
        call("POST", "/app/reader/highlights/pull", payload.toString())

    /**
     * The row kind fixes the method, path and body; an unknown kind throws before any network
     * work.
     */
    override fun send(row: ReaderOutboxEntity): JSONObject {
        val message = when (row.kind) {
            "book" -> Triple("POST", "/app/reader/books/register", row.payload)
            "book_metadata" -> {
                // The JSONObject constructor throws JSONException, not ReaderApiException, if the
                // stored payload is not valid JSON.
                val payload = JSONObject(row.payload).apply {
                    remove("_owner_partition_key")
                }.toString()
                Triple("PATCH", "/app/reader/books/metadata", payload)
            }
            "reading" -> {
                val source = JSONObject(row.payload)
                // 记录须带有当前设备标识；该内部字段在发送前去掉。
                if (source.optString("_device_uid") != target.deviceUid) {
                    throw ReaderApiException(0, "阅读记录缺少当前设备身份证明")
                }
                // The field is removed only after the check passes, so the device id is sent only
                // through the envelope.
                source.remove("_device_uid")
                val payload = ReaderWire.envelope(target.deviceUid, "records", source.toString())
                Triple("POST", "/app/reader/reading-records/sync", payload)
            }
            "progress" -> {
                val payload = ReaderProgressWire.envelope(target.deviceUid, row.payload).toString()
                Triple("POST", "/app/reader/progress/sync", payload)
            }
            "highlight" -> {
                val payload = ReaderWire.envelope(target.deviceUid, "highlights", row.payload)
                Triple("POST", "/app/reader/highlights/sync", payload)
            }
            else -> throw ReaderApiException(0, "未知阅读同步类型")
        }
        // 发送前拒绝超过上限的载荷。
        if (message.third.toByteArray(Charsets.UTF_8).size > MAX_JSON) {
            throw ReaderApiException(0, "上报内容过大")
        }
        return call(message.first, message.second, message.third)
    }

    /**
     * Returns only the response's data object; every other outcome throws.
     */
    private fun call(method: String, path: String, body: String?): JSONObject {
        val response = try {
            transport.execute(
                method,
                target.url(path),
                mapOf(
                    "Authorization" to "Token ${target.token}",
                    "Accept" to "application/json",
                    "Content-Type" to "application/json",
                ),
                body?.toByteArray(Charsets.UTF_8),
                followRedirects = false,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ReaderApiException(0, "光语连接失败", true, true)
        }
        // use closes the response on every exit, including all the throws below.
        return response.use {
            val bytes = try {
                response.readAtMost(MAX_JSON)
            } catch (e: HttpTransport.ResponseTooLargeException) {
                throw ReaderApiException(response.status, "光语响应过大")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ReaderApiException(response.status, "光语响应读取失败", true, true)
            }
            // A body that fails to parse becomes null instead of throwing, so non-JSON error pages
            // are still classified by status.
            val parsed = runCatching { ReaderResponseJSON.parse(bytes) }.getOrNull()
            val status = response.status
            // Checks run in a fixed order: 401, 404, redirects, 429, 5xx, other non-2xx, then the
            // 2xx body checks.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw ReaderApiException(401, "光语密钥无效或已过期")
            }
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                val message = if (path == "/app/reader/books/metadata") {
                    "光语服务端尚未支持书目更新；已保留本机修改"
                } else {
                    "光语服务端尚未升级阅读同步协议"
                }
                throw ReaderApiException(status, message)
            }
            // Redirects reach this point because followRedirects is false.
            if (status in 300..399) throw ReaderApiException(status, "光语服务地址发生重定向，请稍后重试")
            if (status == 429) {
                throw ReaderApiException(
                    429,
                    "光语请求过多，稍后重试",
                    retryable = true,
                    retryNotBefore = ReaderRetryAfter.notBefore(response.headers["retry-after"]),
                )
            }
            // Server errors are retryable without a retry time, unlike 429.
            if (status in 500..599) throw ReaderApiException(status, "光语服务暂不可用", retryable = true)
            if (status !in 200..299) {
                // 书目冲突时附带云端返回的数据。
                if (status == HttpURLConnection.HTTP_CONFLICT &&
                    parsed?.optString("msg") == "book_metadata_conflict"
                ) {
                    throw ReaderApiException(
                        409,
                        "云端书目信息已变化，请查看并处理",
                        details = parsed.optJSONObject("data"),
                    )
                }
                if (status == 422) {
                    // 仅展示前三个出错字段的键，不拼接错误值。
                    val fields = parsed?.optJSONObject("errors")?.keys()?.asSequence()?.take(3)?.toList().orEmpty()
                    if (fields.isNotEmpty()) {
                        throw ReaderApiException(422, "光语字段校验失败：${fields.joinToString("、")}")
                    }
                }
                // The nested error.msg is tried before a top-level msg; the text is cut to 180
                // characters, and a blank message falls back to the generic text.
                val message = parsed?.optJSONObject("error")?.optString("msg") ?: parsed?.optString("msg")
                throw ReaderApiException(status, message?.take(180)?.takeIf(String::isNotBlank) ?: "光语拒绝了上报")
            }
            // A 2xx reply with an unreadable body is retryable, but a reply whose code is not 0 is
            // not.
            if (parsed == null) throw ReaderApiException(status, "光语响应不完整", retryable = true)
            if (ReaderWire.integer(parsed.opt("code")) != 0L) {
                throw ReaderApiException(status, "光语拒绝了上报")
            }
            parsed.optJSONObject("data")
                ?: throw ReaderApiException(status, "光语缺少确认数据")
        }
    }

    private companion object {
        /**
         * The same 2 MiB cap applies to request bodies in send() and to responses in call().
         */
        const val MAX_JSON = 2 * 1024 * 1024
        /**
         * Lowercase hexadecimal in 8-4-4-4-12 groups, without braces.
         */
        val UUID_REGEX = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
