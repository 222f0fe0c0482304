package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.DavEventEntity
import com.zentano.shuhe.data.db.DavSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class DavEngine(
    private val db: ShuheDatabase,
    private val local: SyncEngine,
    private val dao: DavSyncDao,
    private var target: String,
) {
    private companion object {
        val identityMutex = Mutex()
    }

    private var history: Map<String, DavEventEntity> = emptyMap()
    private var historyReadCount = 0
    private val validated = mutableMapOf<Set<String>, Map<Pair<String, String>, List<DavEvent>>>()

    // Finds local, unuploaded session heads whose value only differs from their merged
    // parents by normalization, so they can be repaired.
    private suspend fun repairSessionNormalizationCandidates(device: String, refresh: Boolean = false): List<Repair> {
        val rows = if (refresh) {
            historyReadCount += 1
            dao.events(target).also {
                history = it.associateBy { row -> row.eventId }
                // Cached validations were built from the old rows, so they are dropped along with
                // the replaced history.
                validated.clear()
            }
        } else historyRows()
        val events = rows.associate { it.eventId to event(it) }
        val referenced = events.values.flatMap { it.parents }.toSet()
        val roots = events.values.filter { it.kind == "session" }.groupBy { it.key }
        val sessions = db.readingSessionDao().all().associateBy { it.uid }
        val semantic = local.syncSnapshot("session", device)
        return rows.filter {
            // Only local, unuploaded heads qualify: a row named as a parent by any event is not a
            // head.
            it.kind == "session" && !it.uploaded && it.eventId !in referenced
        }.mapNotNull { row ->
            val candidate = events.getValue(row.eventId)
            val others = roots[candidate.key].orEmpty().filterNot { it.id == candidate.id }
            if (candidate.device != device || candidate.parents.isEmpty() ||
                sessions[candidate.key]?.remote != true ||
                DavSessionOwnership.canPublish(others, false, candidate.device)
            ) return@mapNotNull null
            // Only whether the other roots merge without throwing matters; the result is
            // discarded.
            runCatching { DavCausality.merge(others) }.getOrNull() ?: return@mapNotNull null
            // Walk the candidate's ancestry; every ancestor must be a session event of the same key.
            val closure = buildMap<String, DavEvent> {
                val queue = ArrayDeque(candidate.parents)
                while (queue.isNotEmpty()) {
                    val id = queue.removeLast()
                    // Shared ancestors in diamond-shaped histories are reached more than once;
                    // each is kept once.
                    if (id in this) continue
                    // A missing or foreign ancestor rejects just this candidate; the scan goes on
                    // with the next row.
                    val event = events[id] ?: return@mapNotNull null
                    if (event.kind != "session" || event.key != candidate.key) return@mapNotNull null
                    put(id, event)
                    queue.addAll(event.parents)
                }
            }
            val merged = runCatching { DavCausality.merge(closure.values) }.getOrNull() as? DavMerge.Resolved
                ?: return@mapNotNull null
            // The candidate must sit directly on the merged frontier, with exactly the merged
            // heads as parents.
            if (merged.heads != candidate.parents.toSet()) return@mapNotNull null
            val applied = dao.appliedOne(target, "session", candidate.key) ?: return@mapNotNull null
            if (parseHeads(applied.headsJson) != listOf(candidate.id)) return@mapNotNull null
            val value = DavSessionOwnership.materialized(merged.value)
            // It must differ from the raw merge yet equal its materialized form, so the difference
            // is only normalization.
            if (sameSnapshot(candidate.value, merged.value) ||
                !sameSnapshot(candidate.value, value) ||
                !sameSnapshot(JSONObject(applied.valueJson), value)
            ) return@mapNotNull null
            val current = semantic[candidate.key] ?: return@mapNotNull null
            if (!sameSnapshot(current, value)) return@mapNotNull null
            Repair(row, merged)
        }
    }

    // Two session snapshots match when they have the same keys, the same updatedAt and the same semantic content.
    private fun sameSnapshot(first: JSONObject, second: JSONObject): Boolean {
        val firstKeys = first.keys().asSequence().toSet()
        val secondKeys = second.keys().asSequence().toSet()
        // updatedAt is compared as text, so Int 5 and Long 5 match, and absence on both sides
        // counts as equal.
        return firstKeys == secondKeys && first.opt("updatedAt")?.toString() == second.opt("updatedAt")?.toString() &&
            DavCausality.semantic("session", first) == DavCausality.semantic("session", second)
    }
}
