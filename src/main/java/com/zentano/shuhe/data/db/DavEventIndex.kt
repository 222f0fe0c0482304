/*
 * Holds the eventId and path columns of an event without loading its bytes.
 */
package com.zentano.shuhe.data.db

data class DavEventIndex(val eventId: String, val path: String)
