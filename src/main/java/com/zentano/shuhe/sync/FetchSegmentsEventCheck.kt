package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.DavEventEntity

class FetchSegmentsEventCheck(
    private val engine: DavEngine,
    private val ids: Map<String, String>,
    private val event: DavEvent,
    private val bytes: ByteArray?,
    private val entry: DavEntry,
) : suspend () -> Unit {
    override suspend fun invoke() {
        engine.ensureCurrent()
        // A known id must already store identical bytes, else require throws, and a missing stored
        // event also fails. New ids are inserted, so bytes must be non-null.
        ids[event.id]?.let { existing ->
            val current = engine.dao.eventAt(engine.target, existing)?.bytes
            require(current != null && current.contentEquals(bytes)) {
                "\u540c\u6b65\u4e8b\u4ef6 ID \u78b0\u649e\uff1a${event.id}"
            }
        } ?: engine.insertEvent(
            DavEventEntity(
                engine.target,
                event.id,
                event.kind,
                event.key,
                entry.path,
                bytes!!,
                true,
            ),
        )
        engine.ensureCurrent()
    }
}
