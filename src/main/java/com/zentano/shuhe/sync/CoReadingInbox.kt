/*
 * Holds the co-reading inbox as a plain list of items.
 */
package com.zentano.shuhe.sync

data class CoReadingInbox(val items: List<CoReadingInboxItem>)
