/*
 * Keeps a Room mirror of co-reading groups, peer highlights and member progress, valid only for
 * the current reader target and only while each group's leases last. Every read and write runs in
 * a transaction that first checks the target still matches and that the stored owner record equals
 * the current owner key; reads fall back to an empty default otherwise. Only initializing writes
 * (applyInbox, applyBookGroups) may wipe the mirror and claim a new owner, so one of them must run
 * before replaceHighlights or replaceProgress can store anything. Each write stamps a lease record
 * keyed "kind:uid", and reads hide groups whose leases have expired.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.CoReadingGroupEntity
import com.zentano.shuhe.data.db.CoReadingPeerHighlightEntity
import com.zentano.shuhe.data.db.CoReadingProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncRecordEntity

/**
 * 共读镜像缓存的统一门面。
 *
 * 负责按 lease 过期时间标注的成员、划线、进度三类镜像。
 */
class CoReadingStore(
    private val db: ShuheDatabase,
    private val context: Context,
    private val target: ReaderTarget? = ReaderTargets.current(context),
    private val clock: () -> CoReadingCacheLease = { CoReadingCacheLease.now() }
) {

    private val dao = db.coReadingDao()

    // —— 读个人群列表 ——

    suspend fun groups(): List<CoReadingGroup> = read(emptyList()) {
        // Each group is kept only while its member lease is positive; the lease lookups run inside
        // the same transaction as the group query.
        dao.groups().filter { fresh(KIND_MEMBER, it.groupUid) }.map { it.toModel() }
    }

    suspend fun groupsForBook(sha256: String): List<CoReadingGroup> = read(emptyList()) {
        dao.groupsForBook(sha256).filter { fresh(KIND_MEMBER, it.groupUid) }.map { it.toModel() }
    }

    suspend fun group(groupUid: String): CoReadingGroup? = read(null) {
        dao.group(groupUid)?.takeIf { fresh(KIND_MEMBER, groupUid) }?.toModel()
    }

    /** 事务内按本地 uid 集差删除。 */
    suspend fun applyInbox(items: List<CoReadingInboxItem>, now: Long) = write(initialize = true) {
        // Every local group uid and the inbox's uids go in, and whatever set comes back is deleted
        // together with its highlights and progress.
        val stale = CoReadingPrune.staleGroupUids(dao.groupUids(), items.map { it.group.uid })
        prune(stale)
        if (items.isNotEmpty()) dao.putGroups(items.map { it.toEntity(now) })
        // Stamps are written after the rows, so each inbox group gets a member lease from the
        // current clock() value.
        items.forEach { stamp(KIND_MEMBER, it.group.uid) }
    }

    // —— 按书写群 ——

    suspend fun applyBookGroups(
        sha256: String,
        groups: List<CoReadingGroup>,
        now: Long
    ) = write(initialize = true) {
        // Local rows are keyed by uid so their stored delivery fields can be carried over below.
        val local = dao.groupsForBook(sha256).associateBy { it.groupUid }
        // 跨书的群不得借此清空当前书。
        val incoming = groups.filter { it.fileSha256 == sha256 }
        // Only groups already linked to this book are candidates for pruning.
        val stale = CoReadingPrune.staleGroupUids(local.keys, incoming.map { it.uid })
        prune(stale)
        if (incoming.isNotEmpty()) {
            dao.putGroups(incoming.map { group ->
                val existing = local[group.uid]
                // CoReadingGroup.toEntity resets the delivery fields to UNKNOWN, null and false,
                // so existing rows keep their stored values instead of losing what the inbox
                // wrote.
                group.toEntity(now).let {
                    if (existing == null) it else it.copy(
                        fileState = existing.fileState,
                        deliveryState = existing.deliveryState,
                        installRequired = existing.installRequired
                    )
                }
            })
        }
        incoming.forEach { stamp(KIND_MEMBER, it.uid) }
    }

    // —— 写正文镜像 ——

    suspend fun replaceHighlights(
        groupUid: String,
        fileSha256: String,
        rows: List<CoReadingPeerHighlight>
    ) = write {
        // This write never initializes, and a group that is not in the mirror is skipped without a
        // stamp, so its highlights lease stays as it was.
        if (dao.group(groupUid) == null) return@write
        // Every highlight of the group is replaced, and the new rows are stored under the given
        // fileSha256.
        dao.deleteHighlights(listOf(groupUid))
        if (rows.isNotEmpty()) dao.putHighlights(rows.map { it.toEntity(fileSha256) })
        stamp(KIND_HIGHLIGHTS, groupUid)
    }

    suspend fun replaceProgress(
        groupUid: String,
        progress: CoReadingGroupProgress
    ) = write {
        if (dao.group(groupUid) == null) return@write
        dao.clearProgress(groupUid)
        if (progress.members.isNotEmpty()) dao.putProgress(progress.members.map { it.toEntity(groupUid) })
        // The aggregate is updated even when the member list is empty.
        dao.updateAggregate(groupUid, progress.aggregatePpm)
        stamp(KIND_PROGRESS, groupUid)
    }

    // —— 读划线 ——

    suspend fun highlightsForBook(sha256: String): List<CoReadingPeerHighlight> = read(emptyList()) {
        dao.highlightsForBook(sha256).visibleHighlights()
    }

    // 只取指定章的划线
    suspend fun highlightsForChapter(sha256: String, spine: Int): List<CoReadingPeerHighlight> =
        read(emptyList()) {
            dao.highlightsForChapter(sha256, spine).visibleHighlights()
        }

    suspend fun highlightsForGroup(groupUid: String): List<CoReadingPeerHighlight> = read(emptyList()) {
        dao.highlightsForGroup(groupUid).visibleHighlights()
    }

    /** 每个群独立要求新鲜成员视图和正文，避免一个旧群掩盖另一个有效群。 */
    private suspend fun List<CoReadingPeerHighlightEntity>.visibleHighlights(): List<CoReadingPeerHighlight> {
        // Lease results are memoized per group. For example, 30 rows from 2 groups need 4 lease
        // lookups instead of 60.
        val freshByGroup = mutableMapOf<String, Boolean>()
        return filter { row ->
            freshByGroup.getOrPut(row.groupUid) {
                fresh(KIND_MEMBER, row.groupUid) && fresh(KIND_HIGHLIGHTS, row.groupUid)
            }
        }.map { it.toModel() }
    }

    // —— 读进度 ——

    /** 新鲜镜像与成员列表来自同一事务快照。 */
    suspend fun progress(groupUid: String): List<CoReadingMemberProgress> = read(emptyList()) {
        // Rows are returned only when both the member lease and the progress lease are positive.
        if (!fresh(KIND_MEMBER, groupUid) || !fresh(KIND_PROGRESS, groupUid)) emptyList()
        else dao.progress(groupUid).map { it.toModel() }
    }

    // —— 渲染接点 ——

    suspend fun overlay(sha256: String, spine: Int, disabledGroups: Set<String>) =
        CoReadingUnion.byUid(highlightsForChapter(sha256, spine), disabledGroups)

    /** 当前书所有群各镜像中离过期最近的剩余时间；没有有效镜像时为 null。 */
    suspend fun remainingForBook(sha256: String): Long? = read(null) {
        // Expired or missing leases give 0 and are dropped. For example, member 5000, highlights 0
        // and progress 1200 give 1200.
        dao.groupsForBook(sha256).flatMap { group ->
            listOf(KIND_MEMBER, KIND_HIGHLIGHTS, KIND_PROGRESS)
                .map { remaining(it, group.groupUid) }
                .filter { it > 0 }
        }.minOrNull()
    }

    // A lease is decoded with the current ownerKey. A missing record or a failed decode counts as
    // 0 remaining.
    private suspend fun remaining(kind: String, uid: String): Long =
        CoReadingCacheLease.decode(
            db.syncPullReceiptDao().record(NS, SCOPE, "$kind:$uid")?.payload, ownerKey
        )?.remaining(clock()) ?: 0

    private suspend fun fresh(kind: String, uid: String): Boolean = remaining(kind, uid) > 0

    // Reaching this through write means current() held, so target and therefore ownerKey are
    // non-null.
    private suspend fun stamp(kind: String, uid: String) =
        db.syncPullReceiptDao().putRecord(
            SyncRecordEntity(NS, SCOPE, "$kind:$uid", clock().encode(requireNotNull(ownerKey)))
        )

    suspend fun removeGroup(groupUid: String) = write { prune(setOf(groupUid)) }

    // Once the active target differs from the one captured at construction, every read returns its
    // default and every write is dropped.
    private fun current(): Boolean =
        target != null && ReaderTargets.current(context) == target

    // A change in configurationEpoch yields a new key, so reads stay empty until an initializing
    // write records it.
    private val ownerKey: String?
        get() = target?.let { "${it.unboundKey}:${it.configurationEpoch}" }

    private suspend fun owner(): String? =
        db.syncPullReceiptDao().record(NS, SCOPE, OWNER_UID)?.payload

    private suspend fun <T> read(empty: T, block: suspend () -> T): T = db.withTransaction {
        // current() is checked again after the block, so a result computed while the target
        // changed is discarded. A null from the block also falls back to empty.
        if (!current() || owner() != ownerKey) empty else block().takeIf { current() } ?: empty
    }

    private suspend fun write(initialize: Boolean = false, block: suspend () -> Unit) =
        db.withTransaction {
            // owner 不符时，只有 initialize 才清空旧镜像并记录新 owner；否则放弃本次写入。
            if (!current()) return@withTransaction
            if (owner() != ownerKey) {
                if (!initialize) return@withTransaction
                // Highlights and progress are cleared before groups, and the new owner is recorded
                // in the same transaction.
                dao.clearHighlights(); dao.clearProgress(); dao.clearGroups()
                db.syncPullReceiptDao().putRecord(
                    SyncRecordEntity(NS, SCOPE, OWNER_UID, requireNotNull(ownerKey))
                )
            }
            block()
        }

    // An empty set returns without any DAO call. Otherwise child rows are deleted before their
    // groups.
    private suspend fun prune(stale: Set<String>) {
        if (stale.isEmpty()) return
        val uids = stale.toList()
        dao.deleteHighlights(uids); dao.deleteProgress(uids); dao.deleteGroups(uids)
    }
}

/**
 * Owner and lease records share this namespace and scope. The uid "owner" is told apart from the
 * "kind:uid" lease keys.
 */
private const val NS = "co-reading-cache"
private const val SCOPE = "current"
private const val OWNER_UID = "owner"
private const val KIND_MEMBER = "member"
private const val KIND_HIGHLIGHTS = "highlights"
private const val KIND_PROGRESS = "progress"

/**
 * When there is no delivery, the row gets UNKNOWN, null and false.
 */
private fun CoReadingInboxItem.toEntity(now: Long) = CoReadingGroupEntity(
    groupUid = group.uid,
    groupName = group.name,
    ownerUserId = group.ownerUserId,
    memberCount = group.memberCount,
    myRole = group.myRole,
    aggregatePpm = group.aggregateProgressPpm,
    fileSha256 = group.fileSha256,
    // 卡片自带的格式优先于群上的格式。
    format = format ?: group.format,
    fileState = (delivery?.fileState ?: CoReadingFileState.UNKNOWN).wire,
    deliveryState = delivery?.state,
    installRequired = delivery?.installRequired ?: false,
    updatedAt = now
)

/**
 * This mapping has no delivery data, so it writes defaults, which applyBookGroups overrides for
 * existing rows.
 */
private fun CoReadingGroup.toEntity(now: Long) = CoReadingGroupEntity(
    groupUid = uid, groupName = name, ownerUserId = ownerUserId, memberCount = memberCount, myRole = myRole,
    aggregatePpm = aggregateProgressPpm, fileSha256 = fileSha256, format = format,
    fileState = CoReadingFileState.UNKNOWN.wire, deliveryState = null, installRequired = false,
    updatedAt = now
)

private fun CoReadingPeerHighlight.toEntity(fileSha256: String) = CoReadingPeerHighlightEntity(
    groupUid = groupUid, uid = uid, fileSha256 = fileSha256, noteUid = noteUid,
    authorUid = authorUid, authorName = authorName, authorAvatar = authorAvatar, chapterId = chapterId,
    spine = spine, start = start, end = end, color = color, style = style, text = text,
    annotation = annotation, lightsJson = lightsJson
)

private fun CoReadingMemberProgress.toEntity(groupUid: String) = CoReadingProgressEntity(
    groupUid = groupUid, uid = uid, name = name, avatar = avatar, role = role,
    progressPpm = progressPpm, progressSpine = progressSpine,
    progressOffset = progressOffset, lastReadAt = lastReadAt, joinedAt = joinedAt
)

/**
 * Delivery fields and updatedAt stay in the entity only and are not part of the model.
 */
private fun CoReadingGroupEntity.toModel() = CoReadingGroup(
    groupUid, groupName, ownerUserId, memberCount, myRole, aggregatePpm, fileSha256, format
)

private fun CoReadingPeerHighlightEntity.toModel() = CoReadingPeerHighlight(
    groupUid, uid, noteUid, authorUid, authorName, authorAvatar, chapterId, spine, start, end,
    color, style, text, annotation, lightsJson
)

private fun CoReadingProgressEntity.toModel() = CoReadingMemberProgress(
    uid, name, avatar, role, progressPpm, progressSpine, progressOffset, lastReadAt, joinedAt
)
