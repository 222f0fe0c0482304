/*
 * Turns sync error text into user-facing messages. safe masks the given secrets and common
 * credential patterns, while summary maps the text to a fixed category message by HTTP status
 * mention or keyword, otherwise returning its first non-blank line.
 */
package com.zentano.shuhe.ui.settings

import java.util.Locale

object SyncUiMessage {
    /** Masks the given secrets (longest first) plus credentials in URLs, query parameters and Bearer headers. */
    fun safe(text: String, secrets: List<String>): String {
        var result = text
        // Longest first, so a secret that contains a shorter one is masked whole: with "abc" and
        // "abcdef", replacing "abc" first would leave "def" visible.
        secrets
            .filter { it.isNotBlank() }
            .distinct()
            .sortedByDescending { it.length }
            .forEach { secret ->
                result = result.replace(secret, "••••")
            }
        result = result.replace(Regex("""(?i)(https?://)[^\s/@]+:[^\s/@]+@"""), "$1••••@")
        result = result.replace(Regex("""(?i)([?&](?:token|password|authorization|key)=)[^&\s]+"""), "$1••••")
        result = result.replace(Regex("""(?i)(Bearer\s+)[^\s]+"""), "$1••••")
        return result
    }

    fun summary(text: String): String {
        val raw = text.lowercase(Locale.ROOT)
        // Branches are tried in order, so text mentioning both 401 and timeout is reported as an
        // authentication failure.
        return when {
            text.isBlank() -> ""
            httpStatusMentioned(text, 401) || httpStatusMentioned(text, 403) ||
                listOf("unauthorized", "密钥无效", "认证失败").any { it in raw } ->
                "认证失败，请检查Token或账号密码"
            httpStatusMentioned(text, 429) || listOf("rate limit", "请求过于频繁").any { it in raw } ->
                "请求频繁，稍后自动重试"
            httpStatusMentioned(text, 507) || listOf("insufficient storage", "空间不足").any { it in raw } ->
                "云端空间不足，请清理后重试"
            listOf("离线", "没有网络", "timeout", "timed out", "unable to resolve host", "failed to connect")
                .any { it in raw } -> "网络暂不可用，内容已保留，请联网后重试"
            listOf("配置已变化", "目标已变化").any { it in raw } -> "配置已修改，请重新同步"
            listOf("校验失败", "摘要不符", "类型不符", "invalid path").any { it in raw } ->
                "同步内容校验失败，请查看详情"
            else -> {
                val summary = text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
                // Takes 71 characters plus an ellipsis, so the result is at most 72 long.
                if (summary.length > 72) summary.take(71) + "…" else summary
            }
        }
    }

    /**
     * The code must follow a prefix such as HTTP/1.1, status code: or the Chinese label, and \b
     * must follow it, so an unprefixed 401 or "status 4010" does not match.
     */
    private fun httpStatusMentioned(text: String, code: Int): Boolean =
        Regex(
            """(?:http(?:/\d(?:\.\d)?)?\s*[:=]?\s*|status(?: code)?\s*[:=]?\s*|状态码\s*[:：]?\s*)$code\b""",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(text)
}
