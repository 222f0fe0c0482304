/*
 * Mirrors co-reading data from a REST gateway into a local store scoped to the current reader
 * target, and imports books that peers share from the user's own WebDAV. refresh and leave run one
 * at a time under a shared mutex on the IO dispatcher. refresh fetches the inbox, applies it,
 * prunes group preferences and imports missing books; when a book hash is given it also pulls that
 * book's groups, highlights and progress. ReaderTargets.current is read again at several points
 * and compared with the target captured at the start, so work begun for one target stops before
 * writing once the current target differs. reportDavProfile keeps the server's WebDAV root and URL
 * in step with local sync settings, throttled by an identity string and a timestamp kept in
 * CoReadingPreferences.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.format.BookImporter
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 把共读 REST 数据同步进按本机身份隔离的本地镜像。
 */
object CoReadingSyncEngine {
    /**
     * Counts from importMissing: books imported, books left for later (unknown format, retry not
     * yet due, or a 404 from WebDAV), and books whose import threw any other error.
     */
    data class ImportResult(val imported: Int, val pending: Int, val failed: Int)

    /**
     * Taken by refresh and leave only; syncDavProfile and readDavProfile run without it.
     */
    private val singleFlight = Mutex()

    /** 按目标创建网关的工厂，可替换。 */
    internal var gatewayFactory: (ReaderTarget) -> CoReadingGateway = ::CoReadingClient

    /**
     * bookSha256 有值时额外拉该书的共读组、划线和进度。
     * 全局单飞：刷新和离开不得并发改写同一份本地镜像。
     */
    suspend fun refresh(context: Context, bookSha256: String? = null): CoReadingReport? =
        singleFlight.withLock {
            withContext(Dispatchers.IO) {
                // With no current target there is nothing to sync, so the result is null rather
                // than an empty report.
                val target = ReaderTargets.current(context) ?: return@withContext null
                val client = try {
                    gatewayFactory(target)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return@withContext null
                }
                refreshLocked(context, target, client, bookSha256)
            }
        }

    private suspend fun refreshLocked(
        context: Context,
        target: ReaderTarget,
        client: CoReadingGateway,
        bookSha256: String?,
    ): CoReadingReport {
        val db = ShuheDatabase.get(context)
        val store = CoReadingStore(db, context, target)
        val prefs = CoReadingPreferences(context)
        val now = System.currentTimeMillis()
        // Profile reporting is best effort: its failures are swallowed and the inbox sync goes on.
        runCatching { reportDavProfile(context, client, prefs, target) }

        val inbox = CoReadingWire.inbox(client.inbox())
        // Checks for cancellation after the network call and before anything is written locally.
        currentCoroutineContext().ensureActive()
        // If the active target changed while the inbox was in flight, nothing is written and a
        // default report is returned.
        if (ReaderTargets.current(context) != target) return CoReadingReport()
        store.applyInbox(inbox.items, now)
        // Keeps preferences only for groups still present in the inbox.
        prefs.pruneGroups(inbox.items.map { it.group.uid })

        val importResult = importMissing(context, db, inbox.items, now, target)
        // For example, 5 inbox items with 2 imported, 1 pending and 0 failed give
        // CoReadingReport(5, 2, 1, 0).
        val report = CoReadingReport(inbox.items.size, importResult.imported, importResult.pending, importResult.failed)

        // 只在当前目标仍是调用方的目标时补拉当前书。
        if (bookSha256 != null && ReaderTargets.current(context) == target) {
            // pullBook's own report is dropped; refresh returns only the inbox-level counts.
            pullBook(context, db, store, client, bookSha256)
        }
        return report
    }

    /**
     * 离开共读组：先清理本地镜像，再通知服务器；返回服务器调用是否成功。
     */
    suspend fun leave(context: Context, groupUid: String): Boolean =
        singleFlight.withLock {
        withContext(Dispatchers.IO) {
        val target = ReaderTargets.current(context) ?: return@withContext false
        val store = CoReadingStore(ShuheDatabase.get(context), context, target)
        // Local state is removed first, so the group is gone locally even if the server call below
        // fails.
        store.removeGroup(groupUid)
        val prefs = CoReadingPreferences(context)
        prefs.pruneGroups(store.groups().map { it.uid })
        // Errors from the factory or from the server call both turn into false.
        runCatching { gatewayFactory(target).leave(groupUid) }.isSuccess
    }
    }

    /**
     * 把当前 WebDAV 配置上报给服务器。
     * 没有可用配置时即删除服务器上的资料。
     */
    internal suspend fun reportDavProfile(
        context: Context,
        client: CoReadingGateway,
        prefs: CoReadingPreferences,
        target: ReaderTarget,
    ): Boolean {
        // Returns before any network call when the target has changed.
        if (ReaderTargets.current(context) != target) return false
        val sync = SyncStore(context)
        // Only an enabled, configured note source counts as a usable profile; anything else leads
        // to deleting the server profile.
        val dav = if (sync.source == "note" && sync.enabled && sync.isConfigured()) {
            val root = sync.resolvedRoot.trim('/')
            val url = sync.resolvedUrl.trim().trimEnd('/')
            // Both parts must be non-empty after trimming: a root of /books/ becomes books, and a
            // trailing slash is cut from the URL.
            if (root.isNotEmpty() && url.isNotEmpty()) root to url else null
        } else null
        val fingerprint = dav?.let { (root, url) ->
            prefs.profileFingerprint(root, url)
        }
        // 配置 epoch 进入身份串，配置变了就会重新上报。
        val identity = "${target.unboundKey}:${target.configurationEpoch}:${fingerprint.orEmpty()}"
        val now = System.currentTimeMillis()
        val elapsed = now - prefs.reportedProfileAt
        // fresh needs an earlier report, a non-negative elapsed time (a clock set backwards counts
        // as stale), and less than 43,200,000 ms since that report.
        val fresh = prefs.reportedProfileAt > 0L && elapsed >= 0L && elapsed < 43_200_000L
        // 身份未变时跳过；有 WebDAV 配置时，距上次上报满 12 小时才重新上报。
        if (prefs.reportedProfile == identity && (dav == null || fresh)) return false
        // With no profile and an unchanged identity the call already returned above, so a deletion
        // is sent again only when the identity changes.
        if (dav == null) client.deleteProfile() else client.putProfile(dav.first, dav.second)
        // Checked again after the network call so a report made for a stale target is not
        // recorded, and the next call reports again.
        if (ReaderTargets.current(context) != target) return false
        prefs.reportedProfile = identity
        prefs.reportedProfileAt = now
        return true
    }

    /**
     * 在 IO 线程上为当前目标上报 WebDAV 资料，失败时忽略。
     */
    suspend fun syncDavProfile(context: Context) {
        withContext(Dispatchers.IO) {
        val target = ReaderTargets.current(context) ?: return@withContext
        // All failures are ignored and the Boolean result is dropped.
        runCatching {
            reportDavProfile(context, gatewayFactory(target), CoReadingPreferences(context), target)
        }
    }
    }

    /** 读取服务器上本机的资料；没有目标或请求失败时返回 null。 */
    suspend fun readDavProfile(context: Context): CoReadingProfile? =
        withContext(Dispatchers.IO) {
            val target = ReaderTargets.current(context) ?: return@withContext null
            runCatching { gatewayFactory(target).profile() }.getOrNull()
        }

    /**
     * 把收件箱里出现但本机还没有的书，从自己的 WebDAV 按 sha 下载并导入。
     * 拿不到的书计入待补或失败，并记录下次重试时间。
     */
    private suspend fun importMissing(
        context: Context,
        db: ShuheDatabase,
        items: List<CoReadingInboxItem>,
        now: Long,
        target: ReaderTarget,
    ): ImportResult {
        // Content hashes of every local book, deleted ones included; rows without a hash are left
        // out.
        val local = db.bookDao().allIncludingDeleted()
            .mapNotNullTo(LinkedHashSet()) { it.contentHash }
        val pending = CoReadingImport.pending(items, local)
        if (pending.isEmpty()) {
            // With nothing to import, pending counts inbox items whose file state is not
            // downloadable, including items with no delivery or no file state.
            return ImportResult(0, items.count { it.delivery?.fileState?.canDownload != true }, 0)
        }
        val sync = SyncStore(context)
        // Without a configured note source, nothing is fetched and every pending item is reported
        // as pending.
        if (sync.source != "note" || !sync.isConfigured()) {
            return ImportResult(0, pending.size, 0)
        }
        val prefs = CoReadingPreferences(context)
        val root = sync.resolvedRoot.trim('/')
        // Captured once, so checkGeneration can see any change to the WebDAV settings during the
        // loop.
        val fingerprint = sync.fullFingerprint()
        val dav = WebDavClient(sync.resolvedConfig())
        var imported = 0
        var pendingCount = 0
        var failed = 0
        for (item in pending) {
            currentCoroutineContext().ensureActive()
            val sha = item.sha256 ?: continue
            val format = item.format?.let { BookFormat.fromId(it) }
            if (format == null || sha.isEmpty()) {
                pendingCount++
                continue
            }
            // Items whose last failure scheduled a later retry are skipped and counted as pending.
            if (now < prefs.downloadRetryAt(sha)) {
                pendingCount++
                continue
            }
            val title = item.book?.title ?: item.group.name
            // WebDAV 上的路径：<root>/books/<sha>.<格式>
            val path = listOf(root, "books", "$sha.${format.id}")
                .filter { it.isNotEmpty() }.joinToString("/")
            // 入库前确认目标和 WebDAV 配置都没变，否则取消导入。
            val checkGeneration: suspend () -> Unit = {
                if (
                    ReaderTargets.current(context) != target ||
                    SyncStore(context).fullFingerprint() != fingerprint
                ) throw CancellationException("")
            }
            try {
                // The stream is opened only through open, and checkGeneration is handed over as
                // beforeCommit.
                BookImporter.importStream(
                    context = context,
                    displayName = "$title.${format.id}",
                    format = format,
                    expectHash = sha,
                    beforeCommit = checkGeneration,
                    open = { dav.open(path) },
                )
                // A success clears any retry schedule for this hash.
                prefs.clearDownloadRetry(sha)
                imported++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 404 means the file is not on WebDAV yet and counts as pending; any other error
                // counts as failed. Both record the failure time for the retry schedule.
                if (e is WebDavException && e.status == 404) pendingCount++ else failed++
                prefs.recordDownloadFailure(sha, now)
            }
        }
        return ImportResult(imported, pendingCount, failed)
    }

    /**
     * 拉取这本书所在的共读组，再为每组并发拉取划线和进度；单组失败不影响其他组。
     */
    private suspend fun pullBook(
        context: Context,
        db: ShuheDatabase,
        store: CoReadingStore,
        client: CoReadingGateway,
        sha256: String,
    ): CoReadingReport {
        // If listing the book's groups fails, nothing is written and an empty report is returned.
        val groups = try {
            CoReadingWire.groups(client.byBook(sha256))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return CoReadingReport()
        }
        // Group rows are stored before the per-group fetches, so they stay even if every later
        // fetch fails.
        store.applyBookGroups(sha256, groups, System.currentTimeMillis())
        // coroutineScope waits for every launched child, so pullBook returns only after all groups
        // finish; a cancellation thrown in one child cancels the rest.
        coroutineScope {
            for (group in groups) {
                launch {
                    currentCoroutineContext().ensureActive()
                    // Highlights and progress are fetched on their own, so a failed highlight
                    // fetch still lets progress be replaced; a failed fetch or parse only skips
                    // its own replace.
                    try {
                        val hl = CoReadingWire.highlights(client.groupHighlights(group.uid), group.uid)
                        store.replaceHighlights(group.uid, group.fileSha256, hl)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                    }
                    try {
                        val pr = CoReadingWire.progress(client.groupProgress(group.uid))
                        store.replaceProgress(group.uid, pr)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                    }
                }
            }
        }
        // Counts the groups found, not the groups that synced.
        return CoReadingReport(groups.size)
    }
}
