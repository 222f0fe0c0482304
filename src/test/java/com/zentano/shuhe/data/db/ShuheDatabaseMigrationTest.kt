package com.zentano.shuhe.data.db

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The database opens on a fresh install and after an upgrade from v2 through MIGRATIONS; Room
 * checks every entity table against the migrated schema on open and throws on any mismatch.
 */
@RunWith(RobolectricTestRunner::class)
class ShuheDatabaseMigrationTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(name: String) =
        Room.databaseBuilder(context, ShuheDatabase::class.java, name).addMigrations(*ShuheDatabase.MIGRATIONS).build()

    private fun tables(db: ShuheDatabase): Set<String> =
        db.openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE type='table'").use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        } - setOf("android_metadata", "sqlite_sequence", "room_master_table")

    @Test
    fun v2DatabaseMigratesToTheSchemaOfAFreshInstallAndKeepsItsRows() = runBlocking {
        // The v2 tables as the entities held them before MIGRATION_2_3 (columns the migrations add are left out).
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v2.db").apply { parentFile?.mkdirs() }, null).apply {
            execSQL("CREATE TABLE `books` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `format` TEXT NOT NULL, `filePath` TEXT NOT NULL, `coverPath` TEXT, `charCount` INTEGER NOT NULL, `chapterCount` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `lastOpenedAt` INTEGER NOT NULL, `sourceKey` TEXT, `sourceFolderId` INTEGER)")
            execSQL("CREATE UNIQUE INDEX `index_books_sourceKey` ON `books` (`sourceKey`)")
            execSQL("CREATE TABLE `highlights` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookId` INTEGER NOT NULL, `spineIndex` INTEGER NOT NULL, `startOffset` INTEGER NOT NULL, `endOffset` INTEGER NOT NULL, `color` TEXT NOT NULL, `text` TEXT NOT NULL, `note` TEXT, `chapterTitle` TEXT, `createdAt` INTEGER NOT NULL)")
            execSQL("CREATE INDEX `index_highlights_bookId` ON `highlights` (`bookId`)")
            execSQL("CREATE INDEX `index_highlights_bookId_createdAt` ON `highlights` (`bookId`, `createdAt`)")
            execSQL("CREATE TABLE `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookId` INTEGER NOT NULL, `spineIndex` INTEGER NOT NULL, `charOffset` INTEGER NOT NULL, `chapterTitle` TEXT, `excerpt` TEXT, `createdAt` INTEGER NOT NULL)")
            execSQL("CREATE TABLE `folders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `treeUri` TEXT NOT NULL, `name` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, `lastScanAt` INTEGER NOT NULL)")
            execSQL("CREATE UNIQUE INDEX `index_folders_treeUri` ON `folders` (`treeUri`)")
            execSQL("CREATE TABLE `progress` (`bookId` INTEGER NOT NULL, `spineIndex` INTEGER NOT NULL, `charOffset` INTEGER NOT NULL, `percent` REAL NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`))")
            execSQL("CREATE INDEX `index_progress_updatedAt` ON `progress` (`updatedAt`)")
            execSQL("INSERT INTO books VALUES (1, 'Book', NULL, 'epub', '/b.epub', NULL, 10, 2, 100, 0, 'k1', NULL)")
            execSQL("INSERT INTO highlights VALUES (1, 1, 0, 0, 5, 'yellow', 'first', NULL, NULL, 200)")
            execSQL("INSERT INTO highlights VALUES (2, 1, 1, 0, 5, 'yellow', 'second', NULL, NULL, 300)")
            execSQL("INSERT INTO progress VALUES (1, 1, 42, 0.5, 400)")
            version = 2
            close()
        }
        val migrated = open("v2.db")
        val db = migrated.openHelper.writableDatabase
        assertEquals(20, db.version)
        val fresh = Room.inMemoryDatabaseBuilder(context, ShuheDatabase::class.java).build()
        assertEquals(tables(fresh), tables(migrated))

        // MIGRATION_13_14 numbered the old highlights by creation order and kept the high-water mark
        // in books.highlightNumberMax, so the next highlight takes the following number.
        val highlights = migrated.highlightDao()
        assertEquals(listOf(1L, 2L), highlights.forBook(1).map { it.number })
        assertEquals(42, migrated.progressDao().find(1)?.charOffset)
        val id = highlights.insert(HighlightEntity(bookId = 1, spineIndex = 2, startOffset = 0, endOffset = 3, color = "yellow", text = "third", note = null, chapterTitle = null, createdAt = 500))
        assertEquals(3L, highlights.findIncludingDeleted(id)?.number)
        migrated.close()
        fresh.close()
    }
}
