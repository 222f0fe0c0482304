/*
 * Maps integer wire codes to file states; null or unrecognized codes become UNKNOWN.
 */
package com.zentano.shuhe.sync

enum class CoReadingFileState(val wire: Int) {
    PENDING_INSTALL(1),
    PENDING_DAV(2),
    READY(3),
    BLOCKED_DAV(4),
    FAILED(5),
    UNKNOWN(0);

    val canDownload get() = this == READY
    val needsInstall get() = this == PENDING_INSTALL
    val waitsForDav get() = this == PENDING_DAV

    companion object {
        /**
         * A null value matches no entry, so fromWire(null) and fromWire(9) both fall back to
         * UNKNOWN.
         */
        fun fromWire(value: Int?) = entries.firstOrNull { value != null && it.wire == value } ?: UNKNOWN
    }
}
