/*
 * Pairs a stored event row with a prior merge resolution.
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.DavEventEntity

/**
 * Generated equality and copy cover both row and prior.
 */
internal data class Repair(val row: DavEventEntity, val prior: DavMerge.Resolved)
