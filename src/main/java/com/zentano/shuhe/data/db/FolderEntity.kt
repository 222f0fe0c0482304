/*
 * Room row for a folder tree, where treeUri is unique, id 0 lets Room assign one, and lastScanAt
 * stays 0 until markScanned.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "folders", indices = [Index(value = ["treeUri"], unique = true)])
data class FolderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val treeUri: String,
    val name: String,
    val addedAt: Long,
    val lastScanAt: Long = 0,
)
