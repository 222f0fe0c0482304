/*
 * Describes another member's highlight: author details, location by spine, start and end, styling,
 * quoted text, optional annotation and a raw JSON string.
 */
package com.zentano.shuhe.sync

data class CoReadingPeerHighlight(
    val groupUid: String,
    val uid: String,
    val noteUid: String?,
    val authorUid: String,
    val authorName: String,
    val authorAvatar: String?,
    val chapterId: String?,
    val spine: Int,
    val start: Int,
    val end: Int,
    val color: String,
    val style: String,
    val text: String,
    val annotation: String?,
    val lightsJson: String
)
