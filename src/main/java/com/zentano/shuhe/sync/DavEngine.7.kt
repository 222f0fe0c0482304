package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.DavAppliedEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the DavEngine class. It shows the part that walks the
// local snapshots and decides which local changes must be reserved or recorded as applied.
// Members used here but declared elsewhere in the class:
// private suspend fun validateGraph(selected: Set<String>): Map<Pair<String, String>, List<DavEvent>>
// private suspend fun reserve(root: String, kind: String, key: String, value: JSONObject, parents: List<String>, applied: Boolean, appliedValue: JSONObject): DavEvent
// private fun parseHeads(json: String): List<String>
class DavEngine(private val db: ShuheDatabase, private val store: SyncStore) {
    private val dao = db.davSyncDao()
    private val local = SyncEngine(db)
    private var target: String = ""

    private suspend fun detectLocalChanges(root: String, selected: Set<String>, localDevice: String) {
        val graph = validateGraph(selected)
        val localSessions = if ("session" in selected) {
            db.readingSessionDao().all().filter { !it.remote }.mapTo(LinkedHashSet()) { it.uid }
        } else {
            emptySet()
        }
        for (kind in selected) {
            if (kind == "progress") continue
            for ((key, value) in local.syncSnapshot(kind, localDevice)) {
                if (kind == "session" &&
                    !DavSessionOwnership.canPublish(graph[kind to key].orEmpty(), key in localSessions, localDevice)
                ) {
                    continue
                }
                val applied = dao.appliedOne(target, kind, key)
                val projected = local.preservingLocalProjection(kind, value, applied?.let { JSONObject(it.valueJson) })
                // Only the semantic forms are compared, so differences outside them do not cause a
                // republish.
                val changed = applied == null ||
                    DavCausality.semantic(kind, projected) != DavCausality.semantic(kind, JSONObject(applied.valueJson))
                // Applied heads missing from the validated graph are dropped, so they never count
                // as metadata-only.
                val appliedHeads = applied?.headsJson?.let(::parseHeads).orEmpty().mapNotNull { head ->
                    graph[kind to key]?.firstOrNull { it.id == head }
                }
                // A book last published as metadata only must be republished once its file is present locally.
                val restored = kind == "book" && store.options.books &&
                    appliedHeads.any { it.value.optBoolean("metadataOnly") } &&
                    db.bookDao().findByHash(key)?.filePath?.let { File(it).isFile } == true
                if (!changed && !restored) continue

                if (applied == null) {
                    // With nothing applied yet, if the remote heads already merge to the same
                    // semantic value, only the applied record is written, pointing at those heads,
                    // and no duplicate event is published.
                    val merge = DavCausality.merge(graph[kind to key].orEmpty())
                    if (merge is DavMerge.Resolved &&
                        DavCausality.semantic(kind, projected) == DavCausality.semantic(kind, merge.value)
                    ) {
                        dao.putApplied(
                            DavAppliedEntity(
                                target, kind, key,
                                JSONArray(merge.heads.sorted()).toString(),
                                projected.toString()
                            )
                        )
                        continue
                    }
                }

                // With book files disabled, a first publish or a successor of a metadata-only head
                // is marked metadataOnly, so peers do not expect a file.
                val published = if (kind == "book" && !store.options.books &&
                    (applied == null || appliedHeads.any { it.value.optBoolean("metadataOnly") })
                ) {
                    // The mark goes on a copy, so the applied value passed to reserve stays
                    // unmarked.
                    JSONObject(projected.toString()).put("metadataOnly", true)
                } else {
                    projected
                }
                // Parents are the previously applied heads, or none on first publish.
                reserve(
                    root, kind, key, published,
                    applied?.headsJson?.let(::parseHeads).orEmpty(),
                    true, projected
                )
            }
        }
    }
}
