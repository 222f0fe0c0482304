/*
 * Holds on/off switches for what a sync covers; only typography defaults to off.
 */
package com.zentano.shuhe.sync

data class SyncOptions(
    val books: Boolean = true,
    val highlights: Boolean = true,
    val progress: Boolean = true,
    val log: Boolean = true,
    val typography: Boolean = false
)
