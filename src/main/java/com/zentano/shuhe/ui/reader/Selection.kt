/*
 * Immutable snapshot of a selection: its range and text in a document session, extendability, drag
 * state and two coordinate pairs.
 */
package com.zentano.shuhe.ui.reader

internal data class Selection(
    val documentId: Int,
    val sessionId: Int,
    val start: Int,
    val end: Int,
    val text: String,
    val canSelectPrev: Boolean,
    val canSelectNext: Boolean,
    val dragging: Boolean,
    val x0: Float = 0f,
    val y0: Float = 0f,
    val x1: Float = 0f,
    val y1: Float = 0f,
)
