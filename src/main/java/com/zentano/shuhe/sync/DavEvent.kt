/*
 * Turns a sync event into schema-2 UTF-8 JSON, names its file after the id plus the SHA-256 of
 * those bytes, and parses such files back under strict checks. path() hashes the output of
 * bytes(), and parse() hashes the raw bytes it was given, so a file is accepted only if its name
 * was derived from exactly its content. Parsing checks size, then schema, then the shared fields,
 * then per-kind rules that tie the key to fields inside value.
 */
package com.zentano.shuhe.sync

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

data class DavEvent(
    val id: String,
    val device: String,
    val sequence: Long,
    val kind: String,
    val key: String,
    val parents: List<String>,
    val value: JSONObject,
) {
    /**
     * path() hashes exactly this output, so the file name depends on the serialized JSON text, not
     * just the field values.
     */
    fun bytes(): ByteArray = JSONObject().apply {
        put("schema", 2)
        put("id", id)
        put("device", device)
        put("sequence", sequence)
        put("kind", kind)
        put("key", key)
        put("parents", JSONArray(parents))
        put("value", value)
    }.toString().toByteArray(Charsets.UTF_8)
    fun path(root: String): String {
        // Kinds progress and progress2 get their own directories and session goes to logs; book,
        // highlight, typography and any other kind share metadata.
        val directory = when (kind) { "progress" -> "progress"; "progress2" -> "progress2"; "session" -> "logs"; else -> "metadata" }
        // For example, id a1 with kind session under root /r gives /r/logs/a1-<64 hex chars>.json.
        return "$root/$directory/$id-${sha256(bytes())}.json"
    }
    companion object {
        fun parse(bytes: ByteArray, path: String): DavEvent {
            // Oversized inputs, above 512 KiB, are rejected before any JSON parsing.
            require(bytes.size <= 512 * 1024) { "同步数据块过大：$path" }
            val raw = JSONObject(bytes.toString(Charsets.UTF_8))
            require(raw.getInt("schema") == 2) { "未知的同步数据版本：$path" }
            val parents = raw.getJSONArray("parents").let { array -> (0 until array.length()).map(array::getString) }
            val event = DavEvent(raw.getString("id"), raw.getString("device"), raw.getLong("sequence"), raw.getString("kind"), raw.getString("key"), parents, raw.getJSONObject("value"))
            // The id must be 1 to 120 characters of letters, digits, underscore or dash, and the
            // key must be non-blank and at most 160 characters. The parents must have no
            // duplicates and must not contain the event's own id.
            require(event.id.matches(Regex("[A-Za-z0-9_-]{1,120}")) && event.sequence >= 0 && event.kind in setOf("book", "highlight", "progress", "progress2", "session", "typography") && event.key.isNotBlank() && event.key.length <= 160 && event.parents.distinct().size == event.parents.size && event.id !in event.parents) { "同步数据字段无效：$path" }
            // The digest covers the received bytes rather than a re-serialization, so this check
            // confirms the file name was computed from this exact content.
            val digest = sha256(bytes); require(path.substringAfterLast('/') == "${event.id}-$digest.json") { "同步数据摘要不匹配：$path" }
            val hashPattern = Regex("[a-f0-9]{64}")
            // Each kind ties the key to a value field, and every hash must be 64 lowercase hex
            // characters. A highlight number, when present, must be an integer of at least 1, and
            // numberConfirmed must be missing, null or boolean.
            when(event.kind){
                "highlight"->require(event.key==event.value.optString("uid")&&event.value.optString("hash").matches(hashPattern)&&(event.value.isNull("number")||(event.value.opt("number") is Int||event.value.opt("number") is Long)&&event.value.optLong("number")in 1 until 9_007_199_254_740_992L)&&(event.value.isNull("numberConfirmed")||event.value.opt("numberConfirmed") is Boolean)){"划线标识或序号无效：$path"}
                "book"->require(event.key==event.value.optString("hash")&&event.key.matches(hashPattern)&&event.value.optString("format")in setOf("epub","mobi","azw3","fb2","txt","docx")){"书籍标识或格式无效：$path"}
                "progress"->require(event.key==event.value.optString("hash")&&event.key.matches(hashPattern)){"进度标识无效：$path"}
                "progress2"->{
                    // A missing or JSON-null deviceName counts as no name. The key must be
                    // hash:device, for example <hash>:tablet.
                    val device=event.value.optString("device"); val name=if(event.value.isNull("deviceName"))null else event.value.optString("deviceName")
                    require(device.isNotBlank()&&device.length<=64&&(name==null||name.length<=64)&&event.value.optString("hash").matches(hashPattern)&&event.key==event.value.optString("hash")+":"+device){"设备进度标识无效：$path"}
                }
                "session"->require(event.key==event.value.optString("uid")&&(event.value.isNull("hash")||event.value.optString("hash").matches(hashPattern))){"阅读日志标识无效：$path"}
                "typography"->require(event.key=="settings"){"排版标识无效：$path"}
            }
            // Unknown kinds were already rejected by the field check above, so the when needs no
            // else branch.
            return event
        }
        /**
         * Produces two lowercase hex characters per byte, 64 in all, which matches the hash
         * pattern used in parse.
         */
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
