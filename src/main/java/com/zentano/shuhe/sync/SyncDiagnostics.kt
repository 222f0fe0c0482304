/*
 * Produces a resume-pull scope string for either the WebDAV or the Reader account, and turns a
 * JSON sync report into a short Chinese status text. In scope, the note flag picks the branch: the
 * WebDAV branch uses the stored full fingerprint, and the Reader branch combines the configured
 * target with the stored account uid. In summary, every field is read with opt accessors, so
 * absent or mistyped fields are skipped and never thrown.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ShuheDatabase
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import org.json.JSONObject

internal object SyncDiagnostics {
    /** Without [note]: WebDAV scope of the full fingerprint. With [note]: scope of the configured Reader account. */
    suspend fun scope(context: Context, note: Boolean): String? {
        val database = ShuheDatabase.get(context)
        if (!note) return ResumePullScope.dav(context, database, SyncStore(context).fullFingerprint(), false)
        // Returns null when no Reader target is configured or no identity is stored.
        val target = ReaderTargets.configured(context) ?: return null
        val identity = database.readerSyncDao().identity(target.endpoint, target.fingerprint) ?: return null
        val uid = identity.accountUid
        // The account key comes from the stored uid, so a different signed-in account yields a
        // different scope.
        return ResumePullScope.reader(target, target.accountKey(uid))
    }

    fun summary(value: JSONObject, phases: Boolean = false): String {
        // optString returns an empty string when outcome is absent, which falls to the generic
        // label.
        val state = when (value.optString("outcome")) {
            "complete" -> "已完成"
            "partial" -> "尚未完成"
            "failed" -> "失败"
            "cancelled" -> "已取消"
            else -> "未完成"
        }
        return StringBuilder()
            .append(state).append(" · ").append(value.optLong("elapsedMs").seconds())
            .apply {
                if (phases) {
                    value.optJSONArray("phases")?.let { array ->
                        for (index in 0 until array.length()) {
                            val item = array.optJSONObject(index) ?: continue
                            // The JSON value must equal the lowercased enum name exactly.
                            // Non-object items and unknown phases are skipped.
                            val phase = SyncStage.Phase.entries.find { it.name.lowercase() == item.optString("phase") } ?: continue
                            append('\n').append(phase.title).append(" · ")
                                .append(item.optLong("elapsedMs").seconds())
                            if (item.has("completed") && item.has("total")) {
                                append(" · ")
                                    .append(item.optLong("completed").coerceAtLeast(0))
                                    .append('/')
                                    .append(item.optLong("total").coerceAtLeast(0))
                            }
                        }
                    }
                    // The Number check keeps a missing or textual field from printing as 0.
                    if (value.opt("requests") is Number) {
                        append("\n请求 ").append(value.optLong("requests").coerceAtLeast(0))
                    }
                    if (value.opt("bytesSent") is Number && value.opt("bytesReceived") is Number) {
                        append(" · 上传/下载 ")
                            .append(value.optLong("bytesSent").coerceAtLeast(0))
                            .append('/')
                            .append(value.optLong("bytesReceived").coerceAtLeast(0))
                            .append(" 字节")
                    }
                }
            }
            .toString()
    }

    /**
     * Clamps negatives to zero and rounds to two decimals, e.g. 1234 gives "1.23秒". Locale.ROOT
     * keeps the decimal separator a period.
     */
    private fun Long.seconds() = String.format(Locale.ROOT, "%.2f秒", coerceAtLeast(0) / 1000.0)
}
