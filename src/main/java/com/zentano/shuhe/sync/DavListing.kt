/*
 * Bundles listed entries with an optional available quota and the response byte count.
 */
package com.zentano.shuhe.sync

internal data class DavListing(val entries: List<DavEntry>, val quotaAvailable: Long? = null, val responseBytes: Int = 0)
