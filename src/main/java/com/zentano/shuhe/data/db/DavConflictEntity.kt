/*
 * Room row holding the head ids, as JSON, for one target, kind and entityKey.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

@Entity(tableName = "dav_conflicts", primaryKeys = ["target", "kind", "entityKey"])
data class DavConflictEntity(
    val target: String,
    val kind: String,
    val entityKey: String,
    val headIdsJson: String
)
