package com.zentano.shuhe.sync

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * If no local engine is passed, a SyncEngine is built from the same context.
 */
class DavEngine(private val context: Context, private val local: SyncEngine = SyncEngine(context)) {

    /** A user decision for one conflicting target. */
    sealed class Resolution {
        data class Head(val bundle: JSONObject) : Resolution()
        object KeepLocal : Resolution()
        object Delete : Resolution()
        data class Merged(
            val side: String,
            val fieldPicks: Map<String, JSONObject?> = emptyMap(),
        ) : Resolution()
    }

    /** A conflicting write, for the review screen. */
    data class ReviewItem(
        val targetKey: String,
        val kind: String,
        val key: String,
        val title: String,
        val heads: List<String>,
        val local: JSONObject?,
        val localSummary: String?,
        val candidates: List<Candidate>,
        val differingFields: String,
        val fieldNames: List<String> = emptyList(),
    )

    data class Candidate(val id: String, val device: String, val value: JSONObject, val summary: String)

    /**
     * Kept in the companion so every DavEngine instance shares one lock. A per-instance Mutex
     * would let two engines in the same process update identity at once.
     */
    private companion object {
        // Serialises identity updates within this process.
        private val identityMutex = Mutex()
    }
}
