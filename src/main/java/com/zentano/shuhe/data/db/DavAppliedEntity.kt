/*
 * Room row storing a JSON value and its JSON heads, one row per target, kind and entityKey.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

@Entity(tableName = "dav_applied", primaryKeys = ["target", "kind", "entityKey"])
data class DavAppliedEntity(
    val target: String,
    val kind: String,
    val entityKey: String,
    val headsJson: String,
    val valueJson: String
)
