/*
 * Holds one remote reading position for a book, with its source device and the local progress
 * expected when it is compared, plus optional reader, partition and receipt context.
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.SyncPullReceiptEntity

/**
 * Unless given, clearReaderTarget and clearReaderPartition default to the readerTarget and
 * partition passed in.
 */
internal data class ResumeCandidate(
    val bookId: Long,
    val hash: String,
    val deviceUid: String,
    val deviceName: String?,
    val spine: Int,
    val offset: Int,
    val percent: Float,
    val observedAt: Long,
    val expectedLocal: ProgressEntity?,
    val readerTarget: ReaderTarget? = null,
    val partition: String? = null,
    val davFingerprint: String? = null,
    val clearReaderTarget: ReaderTarget? = readerTarget,
    val clearReaderPartition: String? = partition,
    val pullReceipt: SyncPullReceiptEntity? = null,
)
