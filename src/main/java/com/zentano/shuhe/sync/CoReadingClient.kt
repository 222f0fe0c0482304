/*
 * Calls the co-reading HTTP API of a ReaderTarget with its token and unwraps the data object from
 * each JSON response. Every request goes through call. It turns transport failures, oversized or
 * unreadable bodies, non-2xx statuses and a nonzero code field into ReaderApiException with a
 * user-facing message and flags. Highlights are fetched page by page through CoReadingPagination
 * with a cursor query. Profile methods pass a possibly null data object to CoReadingWire.profile,
 * while the other reads insist on one.
 */
package com.zentano.shuhe.sync

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONException
import org.json.JSONObject

class CoReadingClient(private val target: ReaderTarget) : CoReadingGateway {
    private val transport = HttpTransport(connectTimeoutMs = 15_000, readTimeoutMs = 30_000)

    override fun inbox(): JSONObject =
        data(call("GET", CoReadingWire.INBOX_PATH))

    override fun byBook(sha256: String): JSONObject =
        data(call("GET", CoReadingWire.BY_BOOK_PATH + "?file_sha256=${encode(sha256)}"))

    override fun groupHighlights(groupUid: String): JSONObject =
        CoReadingPagination.collect { cursor ->
            val query = "?limit=50" + cursor?.let { "&cursor=${encode(it)}" }.orEmpty()
            data(call("GET", CoReadingWire.highlightsPath(groupUid) + query))
        }

    override fun groupProgress(groupUid: String): JSONObject =
        data(call("GET", CoReadingWire.progressPath(groupUid)))

    override fun leave(groupUid: String): JSONObject =
        data(call("POST", CoReadingWire.leavePath(groupUid), "{}"))

    override fun profile(): CoReadingProfile? =
        CoReadingWire.profile(objectData(call("GET", CoReadingWire.DAV_PROFILE_PATH)))

    @Throws(JSONException::class)
    override fun putProfile(root: String, endpoint: String): CoReadingProfile? =
        CoReadingWire.profile(
            objectData(call("PUT", CoReadingWire.DAV_PROFILE_PATH, JSONObject().put("root", root).put("endpoint", endpoint).toString())),
        )

    override fun deleteProfile() {
        call("DELETE", CoReadingWire.DAV_PROFILE_PATH)
    }

    private fun encode(value: String) =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun objectData(response: JSONObject): JSONObject? =
        response.opt("data") as? JSONObject

    /**
     * A missing or non-object data field becomes a status-0 error.
     */
    private fun data(response: JSONObject): JSONObject =
        objectData(response) ?: throw ReaderApiException(0, "共读响应缺少数据", true)

    private fun call(method: String, path: String, body: String? = null): JSONObject {
        val response = try {
            // Redirects are not followed, so a 3xx response falls through to the non-2xx branch
            // below.
            transport.execute(method, target.url(path), mapOf(
            "Authorization" to "Token ${target.token}",
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            ), body?.toByteArray(Charsets.UTF_8), followRedirects = false)
        } catch (cause: Exception) {
            // Cancellation is rethrown untouched so it is not reported as a connection failure.
            // Any other exception becomes a status-0 ReaderApiException.
            if (cause is CancellationException) throw cause
            throw ReaderApiException(0, "共读连接失败", true, true)
        }
        return response.use {
            val bytes = try {
                // Bodies over MAX_JSON raise ResponseTooLargeException, which is reported with the
                // response's own status.
                it.readAtMost(MAX_JSON)
            } catch (_: HttpTransport.ResponseTooLargeException) {
                throw ReaderApiException(it.status, "共读响应过大")
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                throw ReaderApiException(it.status, "共读响应读取失败", true, true)
            }
            // A parse failure leaves json null, so the status checks still run first. Only a 2xx
            // response with an unparseable body then fails as incomplete.
            val json = runCatching { ReaderResponseJSON.parse(bytes) }.getOrNull()
            when {
                it.status == 401 -> throw ReaderApiException(401, "光语密钥无效或已过期")
                // A recognized msg code gives a specific reason; otherwise the default membership
                // message is used.
                it.status == 403 -> throw ReaderApiException(403, bannedMessage(json) ?: "已不在这个共读群")
                it.status == 404 -> throw ReaderApiException(404, "当前服务端尚未支持共读")
                it.status == 429 -> throw ReaderApiException(
                    429,
                    "光语请求过多，稍后重试",
                    true,
                    retryNotBefore = ReaderRetryAfter.notBefore(it.headers["retry-after"]),
                )
                it.status in 500..599 -> throw ReaderApiException(it.status, "光语服务暂不可用", true)
                // A mapped msg code wins, then the server msg cut to 180 characters, then a
                // generic text. The third argument is true only for 408 and 425.
                it.status !in 200..299 -> {
                    val message =
                        json?.optString("msg")?.take(180)?.takeIf { value -> value.isNotBlank() }
                    throw ReaderApiException(
                        it.status,
                        bannedMessage(json) ?: message ?: "光语拒绝了共读请求",
                        it.status in setOf(408, 425),
                    )
                }
                json == null -> throw ReaderApiException(it.status, "共读响应不完整", true)
                // A 2xx body whose code is not 0 is still treated as a rejection.
                ReaderWire.integer(json.opt("code")) != 0L -> throw ReaderApiException(it.status, "光语拒绝了共读请求")
            }
            json
        }
    }

    /**
     * Maps known server msg codes to localized text. A blank, unknown or missing msg yields null
     * so callers fall back.
     */
    private fun bannedMessage(json: JSONObject?): String? =
        when (json?.optString("msg")?.takeIf { it.isNotBlank() }) {
            "not_member", "member_not_found" -> "已不在这个共读群"
            "group_closed" -> "共读群已关闭"
            "reader_file_missing" -> "共读文件缺失"
            "dav_profile_required" -> "光语 DAV 尚未就绪"
            else -> null
        }

    private companion object {
        /**
         * 4 MiB cap on a response body read as JSON.
         */
        const val MAX_JSON = 4 * 1024 * 1024
    }
}
