package com.zentano.shuhe.sync

/** 单次同步结果。 */
data class SyncReport(
  val ok: Boolean,
  val mode: SyncMode,
  val uploadedBooks: Int = 0,
  val downloadedBooks: Int = 0,
  val removedBooks: Int = 0,
  val highlights: Int = 0,
  val progress: Int = 0,
  val sessions: Int = 0,
  val typography: Boolean = false,
  val warnings: List<String> = emptyList(),
  val message: String = "",
  val at: Long = System.currentTimeMillis(),
  val retryable: Boolean = false,
  val conflicts: Int = 0,
  val pending: Int = 0,
  val wireRequests: Long = 0L,
  val wireSentBytes: Long = 0L,
  val wireReceivedBytes: Long = 0L,
  val listingBytes: Long = 0L,
)
