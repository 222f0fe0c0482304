/*
 * Wraps a ReaderGateway so that each data call first confirms the configured target is still this
 * one and that no unexpired rate-limit end is stored for its endpoint and fingerprint. When the
 * delegate throws a 429, an end time is derived, merged with the stored row inside a transaction
 * and rethrown on the error. Capability and metrics queries go straight to the delegate, with
 * neither the target check nor the cooldown check.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ReaderIdentityAttemptEntity
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import org.json.JSONObject

// Refuses delegate calls while a stored 429 cooldown is active and records
// new cooldowns inside a transaction, never shortening an existing one.
class ReaderCooldownGateway(
    private val context: Context,
    private val target: ReaderTarget,
    private val delegate: ReaderGateway,
) : ReaderGateway {
    private inline fun <T> call(request: () -> T): T {
        if (ReaderTargets.configured(context) != target) throw ReaderApiException(0, "同步配置已变化")
        val database = ShuheDatabase.get(context)
        val dao = database.readerSyncDao()
        val pending = dao.identityAttemptBlocking(target.endpoint, target.fingerprint)
        // A missing row counts as 0, so it never blocks, and a cooldown ends at exactly
        // rateLimitedUntil because the comparison is strict.
        if ((pending?.rateLimitedUntil ?: 0L) > System.currentTimeMillis()) {
            throw ReaderApiException(429, "光语请求过多，稍后重试", true, retryNotBefore = pending!!.rateLimitedUntil)
        }
        return try {
            request()
        } catch (error: ReaderApiException) {
            // Errors that are not 429s, and errors arriving after the target changed, propagate
            // untouched and leave the stored row as it is.
            if (error.status != 429 || ReaderTargets.configured(context) != target) throw error
            // Example: a server hint of now+10s gives now+30s, and a hint of now+90s is kept as
            // is.
            var end = maxOf(System.currentTimeMillis() + 30_000L, error.retryNotBefore ?: 0L)
            database.runInTransaction {
                // Re-checked under the transaction so that a target switched mid-call gets no row,
                // though the rethrown error still carries end.
                if (ReaderTargets.configured(context) != target) return@runInTransaction
                val previous = dao.identityAttemptBlocking(target.endpoint, target.fingerprint)
                end = maxOf(end, previous?.rateLimitedUntil ?: 0L)
                // A first cooldown starts from a row with zeroed counters, and retryAt is only
                // pushed later, never earlier.
                dao.replaceIdentityAttemptBlocking((previous ?: ReaderIdentityAttemptEntity(target.endpoint, target.fingerprint, 0, 0L, null)).copy(
                    retryAt = maxOf(end, previous?.retryAt ?: 0L),
                    rateLimitedUntil = end,
                ))
                // Throwing here rolls the write back if the target changed while it ran.
                if (ReaderTargets.configured(context) != target) throw IllegalStateException("同步配置已变化")
            }
            throw ReaderApiException(429, error.message ?: "", true, retryNotBefore = end)
        }
    }
    override fun identity(): String = call { delegate.identity() }
    override fun send(row: ReaderOutboxEntity): JSONObject = call { delegate.send(row) }
    override fun supportsChanges(): Boolean = delegate.supportsChanges()
    override fun pullChanges(payload: JSONObject) = call { delegate.pullChanges(payload) }
    override fun supportsHighlightPull(): Boolean = delegate.supportsHighlightPull()
    override fun supportsProgress(): Boolean = delegate.supportsProgress()
    override fun supportsFeedback(): Boolean = delegate.supportsFeedback()
    override fun wireMetrics(): HttpTransport.Metrics? = delegate.wireMetrics()
    override fun pullProgress(payload: JSONObject) = call { delegate.pullProgress(payload) }
    override fun pullHighlights(payload: JSONObject) = call { delegate.pullHighlights(payload) }
    override fun feedbackCheck(payload: JSONObject) = call { delegate.feedbackCheck(payload) }
    override fun feedbackPage(payload: JSONObject) = call { delegate.feedbackPage(payload) }
}
