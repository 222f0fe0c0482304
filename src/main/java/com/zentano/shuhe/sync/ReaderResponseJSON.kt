/*
 * Decodes a UTF-8 response body into an org.json JSONObject by walking it token by token with a
 * non-lenient JsonReader. The top-level value must be an object, and nothing may follow it. Nested
 * objects and arrays are built recursively. Numbers become the ReaderWire.integer result or,
 * failing that, a BigDecimal.
 */
package com.zentano.shuhe.sync

import android.util.JsonReader
import android.util.JsonToken
import org.json.JSONArray
import org.json.JSONObject
import java.io.StringReader
import java.math.BigDecimal

object ReaderResponseJSON {
    /**
     * A top-level array or scalar fails the cast and throws, and the END_DOCUMENT check rejects
     * any trailing content.
     */
    fun parse(bytes: ByteArray): JSONObject = JsonReader(StringReader(String(bytes, Charsets.UTF_8))).use { reader ->
        reader.isLenient = false
        ((read(reader, 0) as? JSONObject)
            ?: throw IllegalStateException("Reader response must be an object"))
            .also { check(reader.peek() == JsonToken.END_DOCUMENT) }
    }

    // Strict recursive reader: rejects deep nesting and duplicate object keys.
    private fun read(reader: JsonReader, depth: Int): Any {
        // The top-level value is depth 0, so values may sit at depths 0 through 64, and one level
        // deeper throws.
        check(depth <= 64) { "Reader response nesting is too deep" }
        return when (reader.peek() ?: throw IllegalStateException("Invalid Reader response JSON")) {
            JsonToken.BEGIN_OBJECT -> JSONObject().also { object_ ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    if (object_.has(name)) throw IllegalStateException("Duplicate Reader response field")
                    object_.put(name, read(reader, depth + 1))
                }
                reader.endObject()
            }

            JsonToken.BEGIN_ARRAY -> JSONArray().also { array ->
                reader.beginArray()
                while (reader.hasNext()) array.put(read(reader, depth + 1))
                reader.endArray()
            }

            // Numbers are read as literal text, so no precision is lost before ReaderWire.integer
            // is tried, and a null from it keeps the BigDecimal.
            JsonToken.NUMBER -> BigDecimal(reader.nextString()).let { value -> ReaderWire.integer(value) ?: value }
            JsonToken.STRING -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> reader.nextNull().let { JSONObject.NULL }
            else -> throw IllegalStateException("Invalid Reader response JSON")
        }
    }
}
