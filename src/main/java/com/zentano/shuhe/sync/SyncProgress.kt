/*
 * Holds one book's reading position, optionally tied to a device, and converts it to and from
 * JSON. toJson writes the keys that both readers parse, storing deviceId under "device". from
 * parses leniently, while fromTrustedSnapshot rejects any malformed field with
 * IllegalArgumentException.
 */
package com.zentano.shuhe.sync

import java.math.BigDecimal
import org.json.JSONObject

data class SyncProgress(
  val hash: String,
  val spine: Int,
  val offset: Int,
  val percent: Float,
  val updatedAt: Long,
  val deviceId: String? = null,
  val deviceName: String? = null,
) {
  /**
   * Example: hash "ab…" with deviceId "d1" gives "ab…:d1"; without a device the key is the bare
   * hash.
   */
  val key: String get() = if (deviceId == null) hash else "$hash:$deviceId"
  fun toJson(): JSONObject = JSONObject().apply {
    put("hash", hash)
    put("spine", spine)
    put("offset", offset)
    put("percent", percent.toDouble())
    put("updatedAt", updatedAt)
    // putOpt omits null values, so absent device fields leave no key.
    putOpt("device", deviceId)
    putOpt("deviceName", deviceName)
  }
  companion object {
    /** 严格校验进度快照的每个字段，任一字段不合法即抛出 IllegalArgumentException；
     *  expectedKey 非空时必须与 "hash:device" 一致。 */
    internal fun fromTrustedSnapshot(o: JSONObject, expectedKey: String? = null): SyncProgress {
      // Requires exactly 64 lowercase hex characters; uppercase hex is rejected.
      val hash = (o.opt("hash") as? String)?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
        ?: throw IllegalArgumentException("可信进度书籍标识无效")
      val device = (o.opt("device") as? String)?.takeIf {
        it.isNotBlank() && it.length <= 64
      } ?: throw IllegalArgumentException("可信进度设备标识无效")
      if (expectedKey != null && expectedKey != "$hash:$device") {
        throw IllegalArgumentException("可信进度键不一致")
      }
      // A missing or JSON-null name yields null, but a non-string or overlong one throws.
      val deviceName = if (o.has("deviceName") && !o.isNull("deviceName")) {
        (o.opt("deviceName") as? String)
          ?.takeIf { it.length <= 64 }
          ?: throw IllegalArgumentException("可信进度设备名称无效")
      } else {
        null
      }
      val percent = (o.opt("percent") as? Number)
        ?.takeIf { it.toDouble().isFinite() && it.toDouble() in 0.0..1.0 }
        ?: throw IllegalArgumentException("可信进度比例无效")
      return SyncProgress(
        hash = hash,
        spine = o.requireTrustedInteger("spine", Int.MAX_VALUE.toLong()).toInt(),
        offset = o.requireTrustedInteger("offset", Int.MAX_VALUE.toLong()).toInt(),
        percent = percent.toFloat(),
        updatedAt = o.requireTrustedInteger("updatedAt", Long.MAX_VALUE),
        deviceId = device,
        deviceName = deviceName,
      )
    }

    private fun JSONObject.requireTrustedInteger(name: String, max: Long): Long {
      // Example: 1.5 fails longValueExact and throws, as does any negative value or one above max.
      val number = (opt(name) as? Number)
        ?.takeIf { it.toDouble().isFinite() }
        ?: throw IllegalArgumentException("可信进度字段无效：$name")
      // 经由十进制文本转换，避免大整数先落到 double 而丢失精度
      val value = runCatching { BigDecimal(number.toString()).longValueExact() }
        .getOrNull()
        ?.takeIf { it in 0L..max }
      return value ?: throw IllegalArgumentException("可信进度整数无效：$name")
    }

    /**
     * Missing numbers default to zero, and getString throws JSONException when "hash" is absent.
     */
    fun from(o: JSONObject) = SyncProgress(
      hash = o.getString("hash"),
      spine = o.optInt("spine"),
      offset = o.optInt("offset"),
      percent = o.optDouble("percent", 0.0).toFloat(),
      updatedAt = o.optLong("updatedAt"),
      deviceId = o.optStringOrNull("device"),
      deviceName = o.optStringOrNull("deviceName"),
    )
  }
}
