package com.zentano.shuhe.sync

import org.json.JSONObject

/**
 * Publication authority for the session list.
 *
 * A session list may be published only when every root event (one without
 * parents) was created by this device. With no events, localRow decides.
 */
object DavSessionOwnership {
    fun canPublish(events: Collection<DavEvent>, localRow: Boolean, writer: String): Boolean {
        if (events.isNotEmpty()) {
            // Non-empty events with no root give an empty set, so publishing is refused. A root
            // from any other device also refuses it.
            return events.filter { it.parents.isEmpty() }.map { it.device }.toSet() == setOf(writer)
        }
        return localRow
    }

    /** Returns the session with updatedAt falling back to startedAt when unset. */
    fun materialized(value: JSONObject): JSONObject {
        val session = SyncSession.from(value)
        // A non-positive updatedAt counts as unset.
        return session.copy(updatedAt = if (session.updatedAt > 0) session.updatedAt else session.startedAt).toJson()
    }
}
