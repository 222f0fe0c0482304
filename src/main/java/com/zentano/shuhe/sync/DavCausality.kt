/*
 * Reconciles the events recorded for one synced entity into either one resolved JSON value or a
 * conflict; the events form a causal graph through their parent ids. merge checks the graph,
 * layers it by depth and finds the heads. With more than one head, it takes their deepest common
 * ancestor as the base and runs a kind-specific three-way merge in mergeValue. semantic and
 * canonical give order-independent string forms that are used for the equality tests. The object
 * holds no mutable state between calls.
 */
package com.zentano.shuhe.sync

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal object DavCausality {
    /** Accepted bounds for typography float settings. */
    internal val typographyFloatRanges = mapOf(
        "lineHeight" to 1.0..4.0,
        "letterSpacing" to -0.05..0.25,
        "paragraphSpacing" to 0.0..2.5,
        "indent" to 0.0..4.0,
        "autoReadSpeed" to 1.0..10.0
    )

    /**
     * Returns the value clamped to the key's range. Returns null when the key has no range, the
     * value is not a finite Number, or it lies outside the range by more than a small tolerance.
     */
    internal fun validTypographyFloat(key: String, raw: Any?): Double? {
        val range = typographyFloatRanges[key] ?: return null
        val number = raw as? Number ?: return null
        val value = number.toDouble()
        if (value.isInfinite() || value.isNaN()) return null
        // The tolerance is one float ulp at 1.0 (2^-23), scaled by the largest of 1 and the bound
        // magnitudes. For lineHeight it is about 4.8e-7, so 4.0000002 is clamped to 4.0 while 4.01
        // is rejected.
        val boundaryTolerance = Math.ulp(1f) * maxOf(1.0, abs(range.start), abs(range.endInclusive))
        if (value < range.start - boundaryTolerance || value > range.endInclusive + boundaryTolerance) return null
        return value.coerceIn(range)
    }

    /** Valid typography floats are compared at float precision. */
    private fun typographyComparable(key: String, raw: Any?): Any? {
        // Out-of-range or non-numeric values are returned unchanged and still compare by their raw
        // form.
        val value = validTypographyFloat(key, raw) ?: return raw
        return value.toFloat().toDouble()
    }

    /** Stable serialization used only for object comparison and merge decisions. */
    fun semantic(kind: String, value: JSONObject): String {
        val comparable = JSONObject(value.toString())
        comparable.remove("updatedAt")
        if (kind == "typography") {
            comparable.remove("screen")
            typographyFloatRanges.keys.forEach { key ->
                if (comparable.has(key)) comparable.put(key, typographyComparable(key, comparable.opt(key)))
            }
        }
        if (kind == "book") {
            comparable.remove("addedAt")
            comparable.remove("lastOpenedAt")
            comparable.remove("metadataOnly")
        }
        if (kind == "highlight") comparable.remove("createdAt")
        // An explicit false compares the same as an absent rejected field.
        if (comparable.has("rejected") && !comparable.optBoolean("rejected")) comparable.remove("rejected")
        if (kind == "book" || kind == "highlight") {
            // Only whether the entity is deleted matters, not when it was deleted; an absent
            // deletedAt and a null one both become false.
            comparable.put("deletedAt", !comparable.isNull("deletedAt"))
        }
        return canonical(comparable)
    }

    fun merge(events: Collection<DavEvent>): DavMerge? {
        if (events.isEmpty()) return null
        val byId = events.associateBy { it.id }
        require(byId.size == events.size) { "重复的同步事件 ID" }
        val kind = events.first().kind
        val key = events.first().key
        require(events.all { it.kind == kind && it.key == key }) { "混合了不同实体的同步事件" }
        // Every parent must be present, so the getValue lookups below cannot fail.
        require(events.all { event -> event.parents.all(byId::containsKey) }) { "同步数据缺少因果前驱" }
        val depth = mutableMapOf<String, Int>()
        val pending = byId.keys.toMutableSet()
        while (pending.isNotEmpty()) {
            // Each round takes the events whose parents all have a depth, and a round with nothing
            // ready means a cycle. For example, A with no parents gets depth 1, B and C under A
            // get 2, and D under B and C gets 3.
            val ready = pending.filter { id -> byId.getValue(id).parents.all(depth::containsKey) }
            require(ready.isNotEmpty()) { "同步因果链成环" }
            ready.forEach { id ->
                depth[id] = byId.getValue(id).parents.maxOfOrNull { depth.getValue(it) }.let { (it ?: 0) + 1 }
            }
            pending -= ready
        }
        if (kind == "session") validateSessionWriters(events, byId)

        // Heads are the events that no other event names as a parent. Sorting them by id makes the
        // first-value choices in mergeValue deterministic.
        val covered = events.flatMap { it.parents }.toSet()
        val heads = events.filterNot { it.id in covered }.sortedBy { it.id }
        // A single head descends from every other event, so its value is returned as it is.
        if (heads.size == 1) return DavMerge.Resolved(heads.single().value, setOf(heads.single().id))
        // Heads that disagree on rejected are never merged; for example, one head is true while
        // another is false or lacks the field.
        if (heads.any { it.value.has("rejected") } && heads.map { it.value.optBoolean("rejected") }.distinct().size > 1)
            return DavMerge.Conflict(heads)

        // Iterative depth-first walk that collects id and all its transitive parents, including id
        // itself.
        fun ancestors(id: String): Set<String> {
            val result = linkedSetOf<String>()
            val stack = ArrayDeque<String>()
            stack.add(id)
            while (stack.isNotEmpty()) {
                val current = stack.removeLast()
                if (!result.add(current)) continue
                byId.getValue(current).parents.forEach(stack::add)
            }
            return result
        }

        // The intersection is empty when the heads come from different origins, which leads to the
        // conflict return below.
        val common = heads.map { ancestors(it.id) }.reduce { left, right -> left intersect right }
        val ancestor = common.maxByOrNull { depth.getValue(it) } ?: return DavMerge.Conflict(heads)
        // Two common ancestors tied at the greatest depth give no single base, so the heads are
        // reported as a conflict.
        val ambiguousBase = common.count { depth.getValue(it) == depth.getValue(ancestor) } != 1
        if (ambiguousBase) return DavMerge.Conflict(heads)
        // A null from mergeValue means a field-level conflict; otherwise the result supersedes
        // every head.
        val merged = mergeValue(byId.getValue(ancestor).value, heads.map { it.value }, kind)
            ?: return DavMerge.Conflict(heads)
        return DavMerge.Resolved(merged, heads.map { it.id }.toSet())
    }

    /**
     * Throws unless all parentless events share one non-blank device. Every event from another
     * device also needs an ancestor that it matches semantically, or an origin-writer ancestor
     * that it only closes.
     */
    private fun validateSessionWriters(events: Collection<DavEvent>, byId: Map<String, DavEvent>) {
        val origins = events.filter { it.parents.isEmpty() }
        val originWriter = origins.map { it.device }.toSet().also {
            require(it.size == 1 && it.single().isNotBlank()) { "会话原始 writer 不唯一" }
        }.single()
        events.filter { it.device != originWriter }.forEach { event ->
            val stack = ArrayDeque(event.parents)
            val seen = linkedSetOf<String>()
            var owned = false
            while (stack.isNotEmpty()) {
                val ancestorId = stack.removeLast()
                if (!seen.add(ancestorId)) continue
                val ancestor = byId.getValue(ancestorId)
                // For sessions, semantic equality ignores only updatedAt and a false rejected.
                val compatible = semantic("session", ancestor.value) == semantic("session", event.value) ||
                    ancestor.device == originWriter && legacySessionClosure(ancestor.value, event.value)
                if (compatible) owned = true
                ancestor.parents.forEach(stack::add)
            }
            require(owned) { "会话被其他 writer 修改" }
        }
    }

    private fun legacySessionClosureInteger(value: JSONObject, key: String): Long? =
        when (val raw = value.opt(key)) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> null
        }

    /** Recognizes [after] as [before] closed at its latest known time with nothing else changed. */
    private fun legacySessionClosure(before: JSONObject, after: JSONObject): Boolean {
        val startedAt = legacySessionClosureInteger(before, "startedAt") ?: return false
        val updatedAt = legacySessionClosureInteger(before, "updatedAt") ?: return false
        // An endedAt that is already set, other than 0, means the session was closed before.
        if (!before.isNull("endedAt") &&
            legacySessionClosureInteger(before, "endedAt") != 0L
        ) return false
        // For example, startedAt 1000 and updatedAt 4000 require after to have endedAt 4000 and
        // durationMs 3000.
        val endedAt = maxOf(startedAt, updatedAt)
        if (startedAt <= 0L || endedAt <= 0L) return false
        if (legacySessionClosureInteger(after, "endedAt") != endedAt) return false
        if (legacySessionClosureInteger(after, "durationMs") != endedAt - startedAt) return false
        fun withoutClosure(value: JSONObject) = JSONObject(value.toString()).apply {
            remove("endedAt")
        }
        // Only endedAt is removed, so durationMs, updatedAt and all other fields must already be
        // equal.
        return canonical(withoutClosure(before)) == canonical(withoutClosure(after))
    }

    /** Canonical highlight content without its number fields. */
    private fun contentOnly(value: JSONObject): String =
        JSONObject(value.toString())
            .also {
                it.remove("number")
                it.remove("numberConfirmed")
            }
            .let(::canonical)

    /**
     * Returns null when branches change the same data incompatibly. It recurses with topLevel
     * false for nested objects that several branches changed.
     */
    private fun mergeValue(ancestor: JSONObject, branches: List<JSONObject>, kind: String, topLevel: Boolean = true): JSONObject? {
        val hasTombstone = kind == "book" || kind == "highlight"
        // When every branch deletes a live entity with equal content, the branch with the smallest
        // canonical form wins, so all devices pick the same tombstone.
        if (hasTombstone && ancestor.isNull("deletedAt") && branches.all { !it.isNull("deletedAt") }) {
            val semantics = branches.map { semantic(kind, it) }
            if (semantics.distinct().size == 1)
                return JSONObject(branches.minBy { it.canonical() }.toString())
        }
        if (hasTombstone) {
            val deletedChanged = branches.map {
                canonical(it.opt("deletedAt")) != canonical(ancestor.opt("deletedAt"))
            }
            // A branch that changes deletedAt next to a branch that edits the content is a
            // conflict. For highlights, renumbering alone is not an edit.
            if (deletedChanged.any { it } && branches.indices.any {
                    !deletedChanged[it] &&
                        (if (kind == "highlight") contentOnly(branches[it]) != contentOnly(ancestor)
                         else canonical(branches[it]) != canonical(ancestor))
                }) return null
        }
        // Branches that moved must agree on one new position. After that check, the fields still
        // merge one by one below.
        if (kind == "progress" || kind == "progress2") {
            val progress = branches.map {
                listOf(it.opt("spine"), it.opt("offset"), it.opt("percent"))
            }
            val base = listOf(
                ancestor.opt("spine"),
                ancestor.opt("offset"),
                ancestor.opt("percent"),
            )
            if (progress.filterNot { it == base }.distinct().size > 1) return null
        }
        if (kind == "session") {
            // Sessions are never merged field by field. The branches must share startedAt, and the
            // one with the greatest durationMs wins whole; ties are allowed only between identical
            // branches.
            if (branches.map { it.optLong("startedAt") }.distinct().size != 1) return null
            val longest = branches.maxByOrNull { it.optLong("durationMs") } ?: return null
            val duration = longest.optLong("durationMs")
            val sameDuration = branches.filter { it.optLong("durationMs") == duration }
            if (sameDuration.size > 1 && sameDuration.map { it.canonical() }.distinct().size > 1) return null
            return JSONObject(longest.toString())
        }
        return JSONObject().also { result ->
            // Fields are merged one by one against the common ancestor.
            val keys = (ancestor.keys().asSequence().toList() + branches.flatMap { branch -> branch.keys().asSequence().toList() }).toSet()
            if (kind == "highlight") {
                // A confirmed number beats any unconfirmed one, and two different confirmed
                // numbers conflict. Without confirmation, the largest positive number wins and
                // stays unconfirmed.
                val numbered = (listOf(ancestor) + branches).filter { it.optLong("number") > 0 }
                val confirmed = numbered.filter { it.optBoolean("numberConfirmed") }
                if (confirmed.map { it.optLong("number") }.distinct().size > 1) return null
                (confirmed.firstOrNull() ?: numbered.maxByOrNull { it.optLong("number") })?.let {
                    result.put("number", it.getLong("number"))
                    result.put("numberConfirmed", confirmed.isNotEmpty())
                }
            }
            for (field in keys) {
                // The top-level typography screen field is left out of the merged result.
                if (kind == "typography" && topLevel && field == "screen") continue
                val ancestorValue = ancestor.opt(field)
                fun comparable(value: Any?) = if (kind == "typography" && topLevel) typographyComparable(field, value) else value
                fun equal(left: Any?, right: Any?) = canonical(left) == canonical(right)
                // Highlight number fields were already merged above.
                if (kind == "highlight" && field in setOf("number", "numberConfirmed")) continue
                // Only the distinct values that differ from the base are kept; absent and explicit
                // null compare equal.
                val values = branches.map { branch -> branch.opt(field) }
                    .filter { !equal(comparable(it), comparable(ancestorValue)) }
                    .distinctBy { canonical(comparable(it)) }
                if (values.size > 1) {
                    if (ancestorValue is JSONObject && values.all { it is JSONObject }) {
                        // A conflict inside the nested object fails the whole merge.
                        result.put(field, mergeValue(ancestorValue, values.filterIsInstance<JSONObject>(), kind, topLevel = false) ?: return null)
                    } else if (field in setOf("updatedAt", "addedAt", "lastOpenedAt", "createdAt")) {
                        // Timestamp fields take the first differing value.
                        result.put(field, values.first() ?: JSONObject.NULL)
                    } else {
                        // Any other field that two branches changed differently is a conflict.
                        return null
                    }
                } else if (values.isEmpty()) {
                    // A field absent from the base but explicitly null in a branch is written as
                    // an explicit null.
                    result.put(field, ancestorValue ?: JSONObject.NULL)
                } else if (values.single() != null) {
                    // A field removed in one branch (a single null change) is left out, so it
                    // stays removed.
                    result.put(field, values.single())
                }
            }
        }
    }

    private fun JSONObject.canonical() = canonical(this)

    /**
     * Type-tagged encoding with sorted keys, so key order never matters but types do. For example,
     * Int 1 gives n1 while Double 1.0 gives n1.0, and the string "1" differs from both.
     */
    private fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "z"
        is JSONObject -> "o" + JSONArray(value.keys().asSequence().toList().sorted().map { key -> JSONArray().put(key).put(canonical(value.opt(key))) })
        is JSONArray -> "a" + JSONArray((0 until value.length()).map { canonical(value.opt(it)) })
        is String -> "s" + JSONObject.quote(value)
        is Boolean -> "b$value"
        is Number -> "n$value"
        else -> error("Unsupported JSON value")
    }
}
