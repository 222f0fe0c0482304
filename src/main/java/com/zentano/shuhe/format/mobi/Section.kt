package com.zentano.shuhe.format.mobi

import java.nio.charset.Charset

/**
 * 一个"节"：以头部记录起始的一组记录。
 * 含头部的文本记录范围、图片基址、书名位置，以及该节的 EXTH 记录表。
 *
 * @property version Mobi Version；≥ 8 即为 KF8
 */
class Section(
    /** 头部所在的 record 下标 */
    val record: Int,
    /** 该节文本记录的起始 record 下标 */
    val textStart: Int,
    val textCount: Int,
    val textSize: Int,
    val textLength: Int,
    val compression: Int,
    val encryption: Int,
    val charset: Charset,
    val version: Int,
    val imageBase: Int,
    val titleOffset: Int,
    val titleLength: Int,
    val exth: Map<Int, ByteArray>
) {
    val isKf8: Boolean get() = version >= 8
    /**
     * textEnd is exclusive. With textStart 1 and textCount 10, the section covers records 1 to 10
     * and textEnd is 11.
     */
    val textEnd: Int get() = textStart + textCount
}
