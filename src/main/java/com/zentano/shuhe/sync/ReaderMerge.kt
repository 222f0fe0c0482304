/*
 * Three-way merges highlight JSON snapshots and checks whether a cloud highlight matches a local
 * tombstone. merge requires both sides to be upserts with identity and position equal across base,
 * local and cloud. Each content field then takes whichever side changed, conflicting edits yield
 * null, and capture fields come from local, else base. choose, differingFields and fieldLabel let
 * a caller copy chosen cloud content fields into a local copy. Every comparison goes through same.
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.HighlightEntity
import org.json.JSONObject

/** 双方把同名字段改成不同值时无法合并；互补编辑按字段合并。 */
object ReaderMerge {
    fun isFullSnapshot(value: JSONObject?): Boolean {
        return value != null && value.optString("operation") == "upsert" &&
            value.has("text") && value.has("spine")
    }

    fun merge(base: JSONObject, local: JSONObject, cloud: JSONObject): JSONObject? {
        if (local.optString("operation") != "upsert" || cloud.optString("operation") != "upsert") return null
        for (f in IDENTITY) if (!same(local.opt(f), cloud.opt(f))) return null
        for (f in IDENTITY) if (!same(local.opt(f), base.opt(f))) return null
        // Position is locked: spine, start and end must be identical in all three, so a position
        // edit from either side never merges.
        val lockedUnchanged = listOf("spine", "start", "end").all {
            same(local.opt(it), cloud.opt(it)) && same(local.opt(it), base.opt(it))
        }
        if (!lockedUnchanged) return null
        // Texts that differ byte for byte still pass when cloudQuoteMatches accepts them at the
        // same position, and then local text is kept unchanged.
        val sameQuote = quoteViewMatches(local, cloud) && quoteViewMatches(local, base)
        if (!same(local.opt("text"), cloud.opt("text")) && !sameQuote) return null
        // Parses a fresh copy so assign never mutates local. Fields outside CONTENT and CAPTURE
        // keep their local values.
        val merged = org.json.JSONObject(local.toString())
        for (f in CONTENT) {
            if (f == "text" && sameQuote) continue
            val ancestor = base.opt(f)
            val localValue = local.opt(f)
            val cloudValue = cloud.opt(f)
            // A text edit whose quote still matches base at the same position counts as unchanged.
            val localChanged = !same(localValue, ancestor) &&
                !(f == "text" && quoteViewMatches(local, base))
            val cloudChanged = !same(cloudValue, ancestor) &&
                !(f == "text" && quoteViewMatches(base, cloud))
            // When both sides changed, the merge survives only if they reached the same value or
            // matching quotes, and local's value already in merged stays.
            if (localChanged && cloudChanged) {
                if (!same(localValue, cloudValue) &&
                    !(f == "text" && quoteViewMatches(local, cloud))) return null
            } else if (cloudChanged) {
                // Example: base color red, local red, cloud blue means only cloud changed, so
                // merged gets blue. A null or NULL cloud value removes the field.
                assign(merged, f, if (f == "text" && quoteViewMatches(local, cloud)) localValue else cloudValue)
            } else {
                assign(merged, f, localValue)
            }
        }
        for (f in CAPTURE) {
            val localValue = local.opt(f)
            val ancestor = base.opt(f)
            // Capture fields never come from cloud: local wins when present, otherwise base is
            // used.
            if (local.has(f)) assign(merged, f, localValue) else assign(merged, f, ancestor)
        }
        return merged
    }

    /**
     * True only for a cloud upsert carrying text and spine that matches the tombstone on hash,
     * position, quote, color, annotation and chapter title, and on style unless the cloud style is
     * blank.
     */
    fun deletionMatches(
        tombstone: com.zentano.shuhe.data.db.HighlightEntity,
        cloud: JSONObject,
        hash: String,
    ): Boolean {
        if (cloud.optString("operation") == "delete") return false
        if (!cloud.has("text") || !cloud.has("spine")) return false
        if (value(cloud, "file_sha256") != hash) return false
        if (number(cloud, "spine") != tombstone.spineIndex || number(cloud, "start") != tombstone.startOffset ||
            number(cloud, "end") != tombstone.endOffset
        ) return false
        if (!ReaderWire.cloudQuoteMatches(
                tombstone.text, value(cloud, "text") ?: return false,
                tombstone.startOffset, tombstone.endOffset
            )
        ) return false
        // Blank values and the string null compare equal to absent ones, so empty colors on both
        // sides match.
        if (blank(value(cloud, "color")) != blank(tombstone.color)) return false
        val style = blank(value(cloud, "style"))
        // A blank cloud style passes whatever the tombstone holds.
        if (style != null && style != tombstone.style) return false
        if (blank(value(cloud, "annotation")) != blank(tombstone.note) ||
            blank(value(cloud, "chapter_title")) != blank(tombstone.chapterTitle)
        ) return false
        return true
    }

    /**
     * True only when spine, start and end are non-null and equal on both objects and
     * cloudQuoteMatches accepts both texts at original's offsets.
     */
    private fun quoteViewMatches(original: JSONObject, cloud: JSONObject): Boolean {
        if (!listOf("spine", "start", "end").all {
                !original.isNull(it) && !cloud.isNull(it) && same(original.opt(it), cloud.opt(it))
            }) return false
        return ReaderWire.cloudQuoteMatches(
            value(original, "text") ?: return false, value(cloud, "text") ?: return false,
            original.optInt("start", -1), original.optInt("end", -1)
        )
    }

    /**
     * Maps null, blank text and the literal string null to null, so " " gives null and "red" stays
     * "red".
     */
    fun blank(value: String?): String? = value?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * Absent or JSON null gives null, and a non-numeric value gives optInt's default 0.
     */
    private fun number(o: JSONObject, field: String): Int? =
        if (o.has(field) && !o.isNull(field)) o.optInt(field) else null

    /**
     * Fields merge may take from either side. Spine, start and end are listed too, but merge has
     * already required them equal.
     */
    private val CONTENT = listOf("text", "annotation", "spine", "start", "end", "color", "style", "chapter_title")
    /**
     * Display capture fields, taken from local or base and never from cloud.
     */
    private val CAPTURE = listOf("page", "page_total", "font_size", "theme")

    /** 只按用户明确字段选择云端内容；书籍身份仍禁止编辑。 */
    fun choose(local: JSONObject, cloud: JSONObject, remoteFields: Set<String>): JSONObject? {
        // Copies local and overwrites each CONTENT field named in remoteFields with cloud's value,
        // removing it when cloud lacks one. Unlike merge, position may come from cloud, and names
        // outside CONTENT are ignored.
        if (local.optString("operation") != "upsert" || cloud.optString("operation") != "upsert") return null
        for (f in IDENTITY) if (!same(local.opt(f), cloud.opt(f))) return null
        val out = org.json.JSONObject(local.toString())
        for (f in CONTENT) if (f in remoteFields) assign(out, f, cloud.opt(f))
        for (f in CAPTURE) if (!local.has(f)) assign(out, f, null)
        return out
    }

    /**
     * Lists CONTENT fields that differ under same, in CONTENT order. Absent and null count as
     * equal.
     */
    fun differingFields(local: JSONObject, cloud: JSONObject): List<String> =
        CONTENT.filter { !same(local.opt(it), cloud.opt(it)) }

    /**
     * Spine, start and end share one label, so labels mapped from differingFields can repeat.
     */
    fun fieldLabel(field: String): String = when (field) {
        "text" -> "原文"
        "annotation" -> "批注"
        "color" -> "颜色"
        "style" -> "线型"
        "chapter_title" -> "章节"
        "spine", "start", "end" -> "位置"
        else -> field
    }

    /**
     * Each changed field must be untouched in cloud relative to base or already equal the change.
     * For example, base A with change B fails if cloud holds C and passes if cloud holds B. An
     * empty changes object passes.
     */
    fun metadataCanMerge(base: JSONObject, changes: JSONObject, cloud: JSONObject): Boolean =
        changes.keys().asSequence().all { field ->
            val changed = changes.opt(field)
            val ancestor = base.opt(field)
            val current = cloud.opt(field)
            same(current, ancestor) || same(changed, current)
        }

    /**
     * Removing instead of storing null keeps absent and null as one state.
     */
    fun assign(target: org.json.JSONObject, field: String, value: Any?) {
        if (value == null || value == org.json.JSONObject.NULL) target.remove(field) else target.put(field, value)
    }

    /**
     * Fields no merge path may alter: merge and choose return null when they differ.
     */
    private val IDENTITY = listOf("highlight_uid", "file_sha256", "created_at_ms")

    /**
     * Numbers compare by double value, so an Int 3 and a Double 3.0 match, and null and
     * JSONObject.NULL are interchangeable. Other values fall back to equals or equal toString
     * output, so the string "5" matches the number 5.
     */
    fun same(a: Any?, b: Any?): Boolean {
        if (a is Number && b is Number) return a.toDouble() == b.toDouble()
        if (a == null || a == org.json.JSONObject.NULL) return b == null || b == org.json.JSONObject.NULL
        if (b == null || b == org.json.JSONObject.NULL) return false
        return a == b || a.toString() == b.toString()
    }

    /**
     * Like number, this treats absent and JSON null as null. Any other value is returned in its
     * string form.
     */
    private fun value(o: JSONObject, field: String): String? =
        if (o.has(field) && !o.isNull(field)) o.optString(field) else null
}
