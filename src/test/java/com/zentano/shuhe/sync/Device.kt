package com.zentano.shuhe.sync

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.room.Room
import com.zentano.shuhe.data.db.ShuheDatabase
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * A second install of the app in the same process: its own preferences, files and database. ShuheDatabase is a
 * process-wide singleton, so [run] puts this device's database in its place for the duration of the block.
 */
class Device(base: Context, private val tag: String) : ContextWrapper(base) {
    private val home = File(base.filesDir.parentFile, "device-$tag")
    val db: ShuheDatabase by lazy { Room.databaseBuilder(this, ShuheDatabase::class.java, "shuhe.db").build() }

    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
        super.getSharedPreferences("$tag-$name", mode)
    override fun getFilesDir() = dir("files")
    override fun getNoBackupFilesDir() = dir("no_backup")
    override fun getCacheDir() = dir("cache")
    override fun getDatabasePath(name: String) = File(dir("databases"), name)
    private fun dir(name: String) = File(home, name).apply { mkdirs() }

    fun <T> run(block: suspend () -> T): T {
        val field = ShuheDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val previous = field.get(null)
        field.set(null, db)
        try {
            return runBlocking { block() }
        } finally {
            field.set(null, previous)
        }
    }
}
