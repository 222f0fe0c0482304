package com.zentano.shuhe.data.db

import android.content.Context
import android.os.Build
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zentano.shuhe.data.model.HighlightColor
import com.zentano.shuhe.data.model.HighlightStyle

/**
 * The entities list is the schema Room checks after opening and migrating, so every table a
 * migration creates must match an entity here. The version must equal the target of the last
 * registered migration, which is currently 19 to 20.
 */
@Database(
    entities = [
        BookEntity::class,
        HighlightEntity::class,
        BookmarkEntity::class,
        FolderEntity::class,
        ReadingSessionEntity::class,
        RemoteProgressEntity::class,
        ReaderOutboxEntity::class,
        ReaderAckEntity::class,
        ReaderIdentityEntity::class,
        ReaderBookOwnerEntity::class,
        ReaderHighlightOwnerEntity::class,
        ReaderSegmentEntity::class,
        ReaderInitialAccountEntity::class,
        ReaderFeedbackEntity::class,
        ReaderIdentityAttemptEntity::class,
        DavStateEntity::class,
        DavEventEntity::class,
        DavAppliedEntity::class,
        DavConflictEntity::class,
        CoReadingGroupEntity::class,
        CoReadingPeerHighlightEntity::class,
        CoReadingProgressEntity::class,
        SyncPullReceiptEntity::class,
        SyncCursorEntity::class,
        SyncRecordEntity::class,
        ProgressEntity::class,
        ReaderProgressEntity::class,
        ReaderProgressCounterEntity::class,
    ],
    version = 20,
    exportSchema = false,
)
/**
 * 书和。所有数据落在同一个 SQLite 文件 shuhe.db。
 *
 * ⚠ 升级版本必须在 [MIGRATIONS] 里注册 Migration——fallbackToDestructiveMigration
 * 会在缺少迁移路径时删表重建。
 */
abstract class ShuheDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of these abstract accessors, and callers reach each table only
     * through the DAO objects obtained from the instance returned by get.
     */
    abstract fun bookDao(): BookDao
    abstract fun highlightDao(): HighlightDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun folderDao(): FolderDao
    abstract fun readingSessionDao(): ReadingSessionDao
    abstract fun remoteProgressDao(): RemoteProgressDao
    abstract fun progressDao(): ProgressDao

    abstract fun readerSyncDao(): ReaderSyncDao
    abstract fun coReadingDao(): CoReadingDao
    abstract fun syncPullReceiptDao(): SyncPullReceiptDao
    abstract fun davSyncDao(): DavSyncDao

    companion object {
        /**
         * Volatile makes a value written inside the lock visible to threads that read it on the
         * fast path, outside synchronized.
         */
        @Volatile private var instance: ShuheDatabase? = null

        /**
         * Uses double-checked locking: the first null check skips the lock once the instance
         * exists, and the second check inside synchronized stops two threads that both saw null
         * from each building a database.
         */
        fun get(context: Context): ShuheDatabase =
            instance ?: synchronized(this) {
                // Passing applicationContext keeps the singleton from holding the context of
                // whichever caller happened to arrive first. A file at version 1 has no path in
                // MIGRATIONS, which starts at 2, so it goes to the destructive fallback below.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ShuheDatabase::class.java,
                    "shuhe.db",
                ).addMigrations(*MIGRATIONS)
                    // 兜底：未注册 Migration 的版本跳变会删表重建。
                    // MIGRATIONS 须覆盖所有升级路径，否则该路径用户的数据会丢失。
                    .fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }

        // v2 → v3：高亮加 style 列。
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // Existing highlights get the column default. Only colors whose legacy style is not
            // HighlightStyle.DEFAULT are then rewritten, with one UPDATE per style rather than one
            // per color.
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL with a DEFAULT is needed here because SQLite rejects adding a NOT NULL
                // column without a default to a table that already has rows.
                db.execSQL("ALTER TABLE highlights ADD COLUMN style TEXT NOT NULL DEFAULT 'solid'")

                // 按旧色板把每种颜色推回画法；默认画法之外的，按颜色批量更新。
                val colorsByLegacyStyle = HighlightColor.entries
                    .groupBy { HighlightStyle.legacyStyleForColor(it.id) }
                    .filterKeys { it != HighlightStyle.DEFAULT }
                // groupBy maps each legacy style to the colors that map to it. For example, if
                // colors with ids c1 and c2 both map to style S, this loop runs once and builds
                // the list 'c1','c2'.
                for ((style, palette) in colorsByLegacyStyle) {
                    // Each id is wrapped in single quotes so the joined string can go straight
                    // into the SQL IN list.
                    val colors = palette.joinToString(",") { "'${it.id}'" }
                    // Values are spliced into the SQL text instead of bound, so they come only
                    // from the enum entries, never from row data.
                    db.execSQL("UPDATE highlights SET style = '${style.id}' WHERE color IN ($colors)")
                }
            }
        }

        // v3 → v4：书与划线加同步字段（uid、updatedAt、deletedAt），新建 reading_sessions 表。
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // contentHash and deletedAt are nullable, so existing books get NULL in both.
            // updatedAt needs a default to be NOT NULL, and is then overwritten just below.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE books ADD COLUMN contentHash TEXT")
                db.execSQL("ALTER TABLE books ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE books ADD COLUMN deletedAt INTEGER")
                // Copies each book's addedAt into updatedAt so existing rows carry their add time
                // instead of the placeholder 0.
                db.execSQL("UPDATE books SET updatedAt = addedAt")

                // Every existing row takes the default set here. The randomblob UPDATE below then
                // matches exactly those rows and replaces the value.
                db.execSQL("ALTER TABLE highlights ADD COLUMN uid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE highlights ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE highlights ADD COLUMN deletedAt INTEGER")
                // 为已有划线生成随机 uid（32 位小写十六进制）。
                db.execSQL("UPDATE highlights SET uid = lower(hex(randomblob(16))) WHERE uid = ''")
                // Same backfill as for books: each existing highlight's updatedAt becomes its
                // createdAt.
                db.execSQL("UPDATE highlights SET updatedAt = createdAt")
                // This is a plain index, not a UNIQUE one, so the database itself does not stop
                // duplicate uids.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_highlights_uid` ON `highlights` (`uid`)")

                // The table is created empty, so no session rows exist at v4. Its uid and
                // updatedAt columns carry defaults, like the sync columns added to books and
                // highlights above.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reading_sessions` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`uid` TEXT NOT NULL DEFAULT '', " +
                        "`bookHash` TEXT, " +
                        "`bookTitle` TEXT, " +
                        "`startedAt` INTEGER NOT NULL, " +
                        "`endedAt` INTEGER NOT NULL, " +
                        "`durationMs` INTEGER NOT NULL, " +
                        "`pagesTurned` INTEGER NOT NULL, " +
                        "`chaptersVisited` INTEGER NOT NULL, " +
                        "`highlightsAdded` INTEGER NOT NULL, " +
                        "`startChapter` INTEGER NOT NULL, " +
                        "`endChapter` INTEGER NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL DEFAULT 0" +
                    ")"
                )
                // The startedAt index supports lookups and ordering by start time, and the uid
                // index matches the one on highlights.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_reading_sessions_startedAt` ON `reading_sessions` (`startedAt`)")
                // Like the highlights uid index, this one is not UNIQUE.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_reading_sessions_uid` ON `reading_sessions` (`uid`)")
            }
        }

        // v4 → v5：划线存版式——生成时的页码、总页数、字号与主题。
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All four layout columns are nullable, so highlights made before v5 keep NULL and
                // readers of these columns must handle that.
                db.execSQL("ALTER TABLE highlights ADD COLUMN page INTEGER")
                db.execSQL("ALTER TABLE highlights ADD COLUMN pageTotal INTEGER")
                db.execSQL("ALTER TABLE highlights ADD COLUMN fontSize INTEGER")
                db.execSQL("ALTER TABLE highlights ADD COLUMN theme TEXT")
            }
        }

        // v5 → v6：阅读会话记录起止位置、页码与版式字段（字号、字体、行高、主题、屏幕、页边距、设备、字数）。
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each added column is nullable except none, so every session recorded before v6
                // keeps NULL in all of them.
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN startOffset INTEGER")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN endOffset INTEGER")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN startPage INTEGER")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN endPage INTEGER")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN totalPages INTEGER")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN fontSize INTEGER")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN fontFamily TEXT")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN lineHeight REAL")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN theme TEXT")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN screen TEXT")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN marginH INTEGER")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN marginV INTEGER")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN device TEXT")
                db.execSQL("ALTER TABLE reading_sessions ADD COLUMN charCount INTEGER")
            }
        }

        // v6 → v7：书籍元数据（语言、出版社、标识符、出版日期、简介）存入 books 表。
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Metadata columns are nullable TEXT, so books added before v7 keep NULL until
                // something writes the values.
                db.execSQL("ALTER TABLE books ADD COLUMN language TEXT")
                db.execSQL("ALTER TABLE books ADD COLUMN publisher TEXT")
                db.execSQL("ALTER TABLE books ADD COLUMN identifier TEXT")
                db.execSQL("ALTER TABLE books ADD COLUMN publishedDate TEXT")
                db.execSQL("ALTER TABLE books ADD COLUMN description TEXT")
            }
        }

        // v7 → v8：同步持久层（outbox、ack、身份、书与划线归属、阅读分段、初始账号、身份尝试）。
        internal val MIGRATION_7_8 = object : Migration(7, 8) {
            // Creates seven empty tables. CREATE TABLE IF NOT EXISTS lets the step run against a
            // file where one of these tables already exists without failing.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reader_outbox` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`partitionKey` TEXT NOT NULL, " +
                        "`endpoint` TEXT NOT NULL, " +
                        "`tokenFingerprint` TEXT NOT NULL, " +
                        "`accountUid` TEXT, " +
                        "`kind` TEXT NOT NULL, " +
                        "`entityUid` TEXT NOT NULL, " +
                        "`fileSha256` TEXT NOT NULL, " +
                        "`revision` INTEGER NOT NULL, " +
                        "`payload` TEXT NOT NULL, " +
                        "`dueAt` INTEGER NOT NULL, " +
                        "`retryAt` INTEGER NOT NULL, " +
                        "`attempts` INTEGER NOT NULL, " +
                        "`blockedReason` TEXT, " +
                        "`blockedCode` TEXT, " +
                        "`conflictJson` TEXT, " +
                        "`updatedAt` INTEGER NOT NULL" +
                    ")",
                )
                // The unique index allows at most one outbox row per partitionKey, kind and
                // entityUid, so a second insert for the same triple clashes at this index instead
                // of adding a row.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_reader_outbox_partitionKey_kind_entityUid` ON `reader_outbox` (`partitionKey`, `kind`, `entityUid`)")
                // The index on dueAt serves queries that pick outbox rows by when they are due.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_reader_outbox_dueAt` ON `reader_outbox` (`dueAt`)")

                // reader_ack uses the same partitionKey, kind and entityUid triple as its primary
                // key that the outbox unique index uses, so each outbox entry has at most one ack
                // row.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reader_ack` (" +
                        "`partitionKey` TEXT NOT NULL, " +
                        "`kind` TEXT NOT NULL, " +
                        "`entityUid` TEXT NOT NULL, " +
                        "`revision` INTEGER NOT NULL, " +
                        "`serverVersion` INTEGER NOT NULL, " +
                        "`remoteUid` TEXT, " +
                        "`payload` TEXT, " +
                        "`updatedAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`partitionKey`, `kind`, `entityUid`)" +
                    ")",
                )

                // Keyed by endpoint and tokenFingerprint, so each pair maps to exactly one
                // accountUid.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reader_identity` (" +
                        "`endpoint` TEXT NOT NULL, " +
                        "`tokenFingerprint` TEXT NOT NULL, " +
                        "`accountUid` TEXT NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`endpoint`, `tokenFingerprint`)" +
                    ")",
                )

                // With fileSha256 alone as the key, each file belongs to at most one partitionKey.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reader_book_owner` (" +
                        "`fileSha256` TEXT NOT NULL, " +
                        "`partitionKey` TEXT NOT NULL, " +
                        "`backfilled` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`fileSha256`)" +
                    ")",
                )

                // Likewise, each highlightUid belongs to at most one partitionKey.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reader_highlight_owner` (" +
                        "`highlightUid` TEXT NOT NULL, " +
                        "`partitionKey` TEXT NOT NULL, " +
                        "PRIMARY KEY(`highlightUid`)" +
                    ")",
                )

                // Every column is NOT NULL except accountUid and endedAtMs. A segment whose
                // endedAtMs is NULL has no end time recorded yet.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reader_segments` (" +
                        "`uid` TEXT NOT NULL, " +
                        "`sessionId` INTEGER NOT NULL, " +
                        "`partitionKey` TEXT NOT NULL, " +
                        "`endpoint` TEXT NOT NULL, " +
                        "`tokenFingerprint` TEXT NOT NULL, " +
                        "`accountUid` TEXT, " +
                        "`fileSha256` TEXT NOT NULL, " +
                        "`startedAtMs` INTEGER NOT NULL, " +
                        "`observedAtMs` INTEGER NOT NULL, " +
                        "`endedAtMs` INTEGER, " +
                        "`durationMs` INTEGER NOT NULL, " +
                        "`localDate` TEXT NOT NULL, " +
                        "`timezone` TEXT NOT NULL, " +
                        "`utcOffsetMinutes` INTEGER NOT NULL, " +
                        "`pagesTurned` INTEGER NOT NULL, " +
                        "`chaptersVisited` INTEGER NOT NULL, " +
                        "`highlightsAdded` INTEGER NOT NULL, " +
                        "`startSpine` INTEGER NOT NULL, " +
                        "`startOffset` INTEGER NOT NULL, " +
                        "`endSpine` INTEGER NOT NULL, " +
                        "`endOffset` INTEGER NOT NULL, " +
                        "`startPage` INTEGER NOT NULL, " +
                        "`endPage` INTEGER NOT NULL, " +
                        "`totalPages` INTEGER NOT NULL, " +
                        "`revision` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`uid`)" +
                    ")",
                )
                // The sessionId index finds all segments of one session. The endedAtMs index
                // serves queries that filter or order on the end time, including rows where it is
                // NULL.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_reader_segments_sessionId` ON `reader_segments` (`sessionId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_reader_segments_endedAtMs` ON `reader_segments` (`endedAtMs`)")

                // Keyed by an integer id with no AUTOINCREMENT, so which rows exist depends
                // entirely on the id values the writer chooses.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reader_initial_account` (" +
                        "`id` INTEGER NOT NULL, " +
                        "`partitionKey` TEXT NOT NULL, " +
                        "PRIMARY KEY(`id`)" +
                    ")",
                )

                // Shares reader_identity's key, so each endpoint and token pair has one attempt
                // counter with its retryAt and blockedReason.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reader_identity_attempt` (" +
                        "`endpoint` TEXT NOT NULL, " +
                        "`tokenFingerprint` TEXT NOT NULL, " +
                        "`attempts` INTEGER NOT NULL, " +
                        "`retryAt` INTEGER NOT NULL, " +
                        "`blockedReason` TEXT, " +
                        "PRIMARY KEY(`endpoint`, `tokenFingerprint`)" +
                    ")",
                )
            }
        }

        // v8 → v9：服务端反馈的本地镜像表 reader_feedback。
        internal val MIGRATION_8_9 = object : Migration(8, 9) {
            // One feedback row per partitionKey and highlightUid. lightsJson and version are
            // stored as TEXT and are not parsed here.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reader_feedback` (" +
                        "`partitionKey` TEXT NOT NULL, " +
                        "`highlightUid` TEXT NOT NULL, " +
                        "`fileSha256` TEXT NOT NULL, " +
                        "`noteId` TEXT NOT NULL, " +
                        "`favorite` INTEGER NOT NULL, " +
                        "`insightCount` INTEGER NOT NULL, " +
                        "`inspireCount` INTEGER NOT NULL, " +
                        "`version` TEXT NOT NULL, " +
                        "`lightsJson` TEXT NOT NULL, " +
                        "`syncedAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`partitionKey`, `highlightUid`)" +
                    ")",
                )
            }
        }

        // v9 → v10：reader_initial_account 新增 backfillCompleted 列，默认 0，无回填。
        internal val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get 0 and no rows are rewritten.
                db.execSQL(
                    "ALTER TABLE reader_initial_account ADD COLUMN backfillCompleted INTEGER NOT NULL DEFAULT 0",
                )
            }
        }

        // v10 → v11：reader_ack 新增可空列 metadataEtag。
        internal val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A nullable column, so every existing ack row holds NULL.
                db.execSQL(
                    "ALTER TABLE reader_ack ADD COLUMN metadataEtag TEXT",
                )
            }
        }

        // v11 → v12：DAV 同步 v2 事件账本。新表，无数据迁移。
        internal val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // State is keyed by target alone, which gives one deviceId and nextSequence per
                // target. The tables are created empty.
                db.execSQL("CREATE TABLE IF NOT EXISTS `dav_v2_state` (`target` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `nextSequence` INTEGER NOT NULL, `importedV1` INTEGER NOT NULL, `legacyDigest` TEXT, `legacyValidator` TEXT, PRIMARY KEY(`target`))")
                // Events are stored as raw BLOB bytes, keyed by target and eventId.
                db.execSQL("CREATE TABLE IF NOT EXISTS `dav_v2_events` (`target` TEXT NOT NULL, `eventId` TEXT NOT NULL, `kind` TEXT NOT NULL, `entityKey` TEXT NOT NULL, `path` TEXT NOT NULL, `bytes` BLOB NOT NULL, `uploaded` INTEGER NOT NULL, PRIMARY KEY(`target`, `eventId`))")
                // The UNIQUE index on target and path means two events for the same target cannot
                // share a path.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_dav_v2_events_target_path` ON `dav_v2_events` (`target`, `path`)")
                // Applied values and conflicts are keyed by target, kind and entityKey, so each
                // entity holds one row in each table.
                db.execSQL("CREATE TABLE IF NOT EXISTS `dav_v2_applied` (`target` TEXT NOT NULL, `kind` TEXT NOT NULL, `entityKey` TEXT NOT NULL, `headsJson` TEXT NOT NULL, `valueJson` TEXT NOT NULL, PRIMARY KEY(`target`, `kind`, `entityKey`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `dav_v2_conflicts` (`target` TEXT NOT NULL, `kind` TEXT NOT NULL, `entityKey` TEXT NOT NULL, `headIdsJson` TEXT NOT NULL, PRIMARY KEY(`target`, `kind`, `entityKey`))")
            }
        }

        // v12 → v13：dav_v2_* 表去掉 v2 前缀，并按新表名重建唯一索引。
        internal val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite's RENAME keeps the rows and attached indexes, but an index keeps its old
                // name. That is why the old index is dropped and rebuilt under the dav_events name
                // on the next two statements.
                db.execSQL("ALTER TABLE `dav_v2_state` RENAME TO `dav_state`")
                db.execSQL("ALTER TABLE `dav_v2_events` RENAME TO `dav_events`")
                db.execSQL("ALTER TABLE `dav_v2_applied` RENAME TO `dav_applied`")
                db.execSQL("ALTER TABLE `dav_v2_conflicts` RENAME TO `dav_conflicts`")
                db.execSQL("DROP INDEX IF EXISTS `index_dav_v2_events_target_path`")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_dav_events_target_path` ON `dav_events` (`target`, `path`)")
            }
        }

        // v13 → v14：划线编号重构。number = per-book 自增编号，从 1 紧凑排列。
        internal val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every new column defaults to 0. The loop below then gives each highlight its
                // number and each book its running maximum, while numberConfirmed stays 0 for all
                // rows.
                db.execSQL("ALTER TABLE books ADD COLUMN highlightNumberMax INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE highlights ADD COLUMN number INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE highlights ADD COLUMN numberConfirmed INTEGER NOT NULL DEFAULT 0")

                // A book change is detected by comparing with currentBook. next starts at 0, so
                // the first row gets 1 even if its bookId were -1.
                var currentBook = -1L
                var next = 0L

                // Ordering by bookId keeps each book's rows together, so the counter resets once
                // per book. createdAt then id gives a fixed order even when two highlights share a
                // createdAt.
                db.query(
                    "SELECT id, bookId FROM highlights ORDER BY bookId, createdAt, id"
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        val bookId = cursor.getLong(1)

                        // For example, book 7 with highlights (createdAt 10, id 4), (10, id 9) and
                        // (20, id 2) gets numbers 1, 2 and 3.
                        if (currentBook != bookId) {
                            currentBook = bookId
                            next = 0L
                        }
                        next++

                        db.execSQL(
                            "UPDATE highlights SET number = ? WHERE id = ?",
                            arrayOf(next, id)
                        )
                        // The book row is written once per highlight. The last write for a book
                        // leaves highlightNumberMax equal to its highlight count, for example 3 in
                        // the case above. Books with no highlights keep 0.
                        db.execSQL(
                            "UPDATE books SET highlightNumberMax = ? WHERE id = ?",
                            arrayOf(next, bookId)
                        )
                    }
                }
            }
        }

        // v14 → v15：新建 remote_progress 表；reading_sessions 加 remote 标记，
        // device 不是本机型号的旧会话标为远端。
        internal val MIGRATION_14_15 = object : Migration(14, 15) {
            // Builds remote_progress with one row per bookHash and deviceId, then adds two flag
            // columns if missing, and finally marks sessions recorded on another device model as
            // remote.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `remote_progress` (" +
                        "`bookHash` TEXT NOT NULL, " +
                        "`deviceId` TEXT NOT NULL, " +
                        "`deviceName` TEXT, " +
                        "`spineIndex` INTEGER NOT NULL, " +
                        "`charOffset` INTEGER NOT NULL, " +
                        "`percent` REAL NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, " +
                        "`observedAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`bookHash`, `deviceId`)" +
                    ")",
                )
                // This index leads with bookHash, which is already the first column of the primary
                // key.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_remote_progress_bookHash` ON `remote_progress` (`bookHash`)")

                // SQLite's ALTER TABLE ADD COLUMN fails with a duplicate column error if the
                // column exists, so each add is guarded by hasColumn.
                if (!hasColumn(db, "reading_sessions", "remote")) {
                    db.execSQL("ALTER TABLE `reading_sessions` ADD COLUMN `remote` INTEGER NOT NULL DEFAULT 0")
                }
                if (!hasColumn(db, "reader_outbox", "autoMerges")) {
                    db.execSQL("ALTER TABLE `reader_outbox` ADD COLUMN `autoMerges` INTEGER NOT NULL DEFAULT 0")
                }

                // If Build.MODEL is null or blank, no session is marked remote and all of them
                // keep remote = 0.
                val localDevice = Build.MODEL?.takeIf { it.isNotBlank() }
                if (localDevice != null) {
                    // Sessions with a NULL device never match and stay local. The comparison is an
                    // exact string match against the current model.
                    db.execSQL(
                        "UPDATE `reading_sessions` SET `remote` = 1 WHERE `device` IS NOT NULL AND `device` != ?",
                        arrayOf(localDevice)
                    )
                }
            }

            private fun hasColumn(db: SupportSQLiteDatabase, table: String, col: String): Boolean {
                db.query("PRAGMA table_info(`$table`)").use { cursor ->
                    val nameIdx = cursor.getColumnIndex("name")
                    while (cursor.moveToNext()) {
                        if (cursor.getString(nameIdx) == col) return true
                    }
                }
                return false
            }
        }

        // v15 → v16：progress 新增 localRevision、sourceKey、chapterPage、chapterTotalPages；
        // 新建 reader_progress 表缓存各设备进度的 revision 与 payload。
        internal val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing progress rows start at localRevision 0. The other three new columns are
                // nullable and stay NULL.
                db.execSQL("ALTER TABLE progress ADD COLUMN localRevision INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE progress ADD COLUMN sourceKey TEXT")
                db.execSQL("ALTER TABLE progress ADD COLUMN chapterPage INTEGER")
                db.execSQL("ALTER TABLE progress ADD COLUMN chapterTotalPages INTEGER")

                // Keyed by partitionKey, fileSha256 and deviceUid, so each device keeps one cached
                // revision and payload per file within a partition.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS reader_progress (" +
                        "partitionKey TEXT NOT NULL, " +
                        "fileSha256 TEXT NOT NULL, " +
                        "deviceUid TEXT NOT NULL, " +
                        "revision INTEGER NOT NULL, " +
                        "observedAtMs INTEGER NOT NULL, " +
                        "payload TEXT NOT NULL, " +
                        "PRIMARY KEY(partitionKey, fileSha256, deviceUid)" +
                    ")",
                )
            }
        }

        // v16 → v17：进度 revision 计数器单独成表。
        // 迁移时按 reader_outbox / reader_ack 中 progress 的最大 revision（含 serverVersion）回填。
        internal val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // One revision counter per partitionKey and entityUid. The table is created empty
                // and then filled by the next statement.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS reader_progress_counters (" +
                        "partitionKey TEXT NOT NULL, " +
                        "entityUid TEXT NOT NULL, " +
                        "revision INTEGER NOT NULL, " +
                        "PRIMARY KEY(partitionKey, entityUid)" +
                    ")",
                )
                // The two-argument MAX picks the larger of revision and serverVersion for each ack
                // row, and the GROUP BY MAX then takes the largest value across outbox and ack.
                // For example, outbox revision 5 and ack revision 3 with serverVersion 7 give a
                // counter of 7. Only rows of kind 'progress' are read, and the selected columns
                // fill the table's columns by position.
                db.execSQL(
                    "INSERT OR REPLACE INTO reader_progress_counters " +
                        "SELECT partitionKey, entityUid, MAX(revision) FROM (" +
                            "SELECT partitionKey, entityUid, revision FROM reader_outbox WHERE kind = 'progress' " +
                            "UNION ALL " +
                            "SELECT partitionKey, entityUid, MAX(revision, serverVersion) AS revision FROM reader_ack WHERE kind = 'progress'" +
                        ") GROUP BY partitionKey, entityUid",
                )
            }
        }

        // v17 → v18：按需补列（列已存在则跳过）
        //   - 1. reader_segments 新增 deviceUid
        //   - 2. reader_identity_attempt 新增 rateLimitedUntil 限流时间戳
        //   - 3. reader_segments 新增 configurationEpoch
        //   - 4. reader_outbox 新增 localSnapshot；reader_ack 新增 localSnapshot + preserveLocal + decisionRevision
        val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. reader_segments 加 deviceUid（可空 TEXT）
                var hasDeviceUid = false
                db.query("PRAGMA table_info(reader_segments)").use { cursor ->
                    while (cursor.moveToNext()) {
                        if (cursor.getString(cursor.getColumnIndexOrThrow("name")) == "deviceUid") hasDeviceUid = true
                    }
                }
                if (!hasDeviceUid) {
                    db.execSQL("ALTER TABLE reader_segments ADD COLUMN deviceUid TEXT")
                }

                // 2. reader_identity_attempt 加 rateLimitedUntil（INTEGER NOT NULL DEFAULT 0, 0=未限流）
                var hasRateLimit = false
                // Same check as step 1, this time on reader_identity_attempt.
                db.query("PRAGMA table_info(reader_identity_attempt)").use { cursor ->
                    while (cursor.moveToNext()) {
                        if (cursor.getString(cursor.getColumnIndexOrThrow("name")) == "rateLimitedUntil") hasRateLimit = true
                    }
                }
                if (!hasRateLimit) {
                    db.execSQL("ALTER TABLE reader_identity_attempt ADD COLUMN rateLimitedUntil INTEGER NOT NULL DEFAULT 0")
                }

                // 3. reader_segments 加 configurationEpoch（INTEGER NOT NULL DEFAULT 0）
                addColumn(db, "reader_segments", "configurationEpoch", "INTEGER NOT NULL DEFAULT 0")

                // 4. reader_outbox 加 localSnapshot（TEXT NULL）
                addColumn(db, "reader_outbox", "localSnapshot", "TEXT")

                // 5. reader_ack 加 localSnapshot + preserveLocal + decisionRevision
                addColumn(db, "reader_ack", "localSnapshot", "TEXT")
                // Both new INTEGER columns default to 0, so existing ack rows read as
                // preserveLocal 0 and decisionRevision 0.
                addColumn(db, "reader_ack", "preserveLocal", "INTEGER NOT NULL DEFAULT 0")
                addColumn(db, "reader_ack", "decisionRevision", "INTEGER NOT NULL DEFAULT 0")
            }

            // Table, column and type strings are spliced into the SQL text, so they must be valid
            // SQL fragments, as the literals passed above are.
            private fun addColumn(db: SupportSQLiteDatabase, table: String, column: String, type: String) {
                // The loop keeps scanning after a match, and exists stays true once it has been
                // set.
                var exists = false
                db.query("PRAGMA table_info($table)").use { cursor ->
                    while (cursor.moveToNext()) {
                        if (cursor.getString(cursor.getColumnIndexOrThrow("name")) == column) exists = true
                    }
                }
                // The column is added only when no row of table_info matched, which makes a
                // repeated run a no-op.
                if (!exists) {
                    db.execSQL("ALTER TABLE $table ADD COLUMN $column $type")
                }
            }
        }

        // v18 → v19：通用同步表 sync_pull_receipts、sync_cursors、sync_records。
        internal val MIGRATION_18_19 = object : Migration(18, 19) {
            // Three tables keyed by source and scopeKey plus a per-table field. All columns are
            // NOT NULL TEXT or INTEGER, and nothing is backfilled.
            override fun migrate(db: SupportSQLiteDatabase) {
                // One receipt per source, scopeKey and file, holding completedAtMs and a payload.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS sync_pull_receipts (" +
                        "source TEXT NOT NULL, scopeKey TEXT NOT NULL, fileSha256 TEXT NOT NULL, " +
                        "completedAtMs INTEGER NOT NULL, payload TEXT NOT NULL, " +
                        "PRIMARY KEY(source, scopeKey, fileSha256)" +
                        ")",
                )
                // One cursor row per source and scopeKey. epoch, through, lastSequence and cursor
                // are all stored as TEXT.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS sync_cursors (" +
                        "source TEXT NOT NULL, scopeKey TEXT NOT NULL, " +
                        "epoch TEXT NOT NULL, through TEXT NOT NULL, " +
                        "lastSequence TEXT NOT NULL, cursor TEXT NOT NULL, " +
                        "mode TEXT NOT NULL, " +
                        "PRIMARY KEY(source, scopeKey)" +
                        ")",
                )
                // Records are keyed by source, scopeKey and recordKey, with an opaque TEXT
                // payload.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS sync_records (" +
                        "source TEXT NOT NULL, scopeKey TEXT NOT NULL, recordKey TEXT NOT NULL, " +
                        "payload TEXT NOT NULL, " +
                        "PRIMARY KEY(source, scopeKey, recordKey)" +
                        ")",
                )
            }
        }

        // v19 → v20：共读群组缓存。3 张表（群组、成员划线、成员进度），不加外键，
        // 与本地书通过 fileSha256 匹配。
        internal val MIGRATION_19_20 = object : Migration(19, 20) {
            // All three tables are created empty. groupUid links them together, and they join to
            // local books only through fileSha256 values.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `co_reading_groups` (" +
                        "`groupUid` TEXT NOT NULL, `groupName` TEXT NOT NULL, " +
                        "`ownerUserId` TEXT NOT NULL, `memberCount` INTEGER NOT NULL, " +
                        "`myRole` INTEGER, `aggregatePpm` INTEGER NOT NULL, " +
                        "`fileSha256` TEXT NOT NULL, `format` TEXT, `fileState` INTEGER NOT NULL, " +
                        "`deliveryState` TEXT, `installRequired` INTEGER NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, PRIMARY KEY(`groupUid`)" +
                    ")",
                )
                // Indexing fileSha256 lets groups be looked up from a local book's hash.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_co_reading_groups_fileSha256` " +
                        "ON `co_reading_groups` (`fileSha256`)",
                )

                // Keyed by groupUid and uid, so the same highlight uid can appear once in each
                // group.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `co_reading_peer_highlights` (" +
                        "`groupUid` TEXT NOT NULL, `uid` TEXT NOT NULL, " +
                        "`fileSha256` TEXT NOT NULL, `noteUid` TEXT, " +
                        "`authorUid` TEXT NOT NULL, `authorName` TEXT NOT NULL, " +
                        "`authorAvatar` TEXT, `chapterId` TEXT, " +
                        "`spine` INTEGER NOT NULL, `start` INTEGER NOT NULL, " +
                        "`end` INTEGER NOT NULL, `color` TEXT NOT NULL, " +
                        "`style` TEXT NOT NULL, `text` TEXT NOT NULL, " +
                        "`annotation` TEXT, `lightsJson` TEXT NOT NULL, " +
                        "PRIMARY KEY(`groupUid`, `uid`)" +
                    ")",
                )
                // The composite index on fileSha256 and spine serves lookups of peer highlights by
                // file and spine index.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_co_reading_peer_highlights_fileSha256_spine` " +
                        "ON `co_reading_peer_highlights` (`fileSha256`, `spine`)",
                )

                // One progress row per group member. lastReadAt and joinedAt are stored as TEXT,
                // and the spine and offset columns are nullable.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `co_reading_progress` (" +
                        "`groupUid` TEXT NOT NULL, `uid` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                        "`avatar` TEXT, `role` INTEGER NOT NULL, `progressPpm` INTEGER NOT NULL, " +
                        "`progressSpine` INTEGER, `progressOffset` INTEGER, " +
                        "`lastReadAt` TEXT, `joinedAt` TEXT, PRIMARY KEY(`groupUid`, `uid`)" +
                    ")",
                )

            }
        }

        /**
         * 按版本顺序排列的全部迁移，由 [get] 注册到 Room。
         */
        internal val MIGRATIONS = arrayOf(
            MIGRATION_2_3, MIGRATION_3_4,
            MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
            MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11,
            MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
            MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17,
            MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20,
        )
    }
}
