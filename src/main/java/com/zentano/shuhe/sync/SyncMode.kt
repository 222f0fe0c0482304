/*
 * Names three sync modes, FULL, PULL_PROGRESS and PUSH_PROGRESS, with no attached behaviour.
 */
package com.zentano.shuhe.sync

enum class SyncMode {
    FULL,
    PULL_PROGRESS,
    PUSH_PROGRESS
}
