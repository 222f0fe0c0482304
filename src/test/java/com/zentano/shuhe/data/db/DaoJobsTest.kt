/*
 * Exercises each DAO against real rows in a Room in-memory database, closed after every test.
 * Small helpers insert books and highlights with fixed dummy fields, so each test sets only what
 * its query depends on. Tests make writes in a set order and read back through the DAO's own
 * queries. The assertions therefore pin down filtering, ordering, numbering and row moves, not
 * just storage.
 */
package com.zentano.shuhe.data.db

import androidx.room.Room
import com.zentano.shuhe.sync.SyncRunMetrics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each DAO group doing its job on real rows of an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class DaoJobsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own empty database,
     * and nothing is written to disk.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ShuheDatabase::class.java).build()

    @After fun close() = db.close()

    /**
     * The nanoTime suffix gives each inserted book its own file path, so several calls in one test
     * don't share a path; folder and hash default to null.
     */
    private suspend fun book(folder: Long? = null, hash: String? = null) = db.bookDao().insert(
        BookEntity(title = "t", author = null, format = "epub", filePath = "/f${System.nanoTime()}", coverPath = null,
            charCount = 1, chapterCount = 1, addedAt = 1, lastOpenedAt = 0, sourceFolderId = folder, contentHash = hash),
    )

    private fun highlight(bookId: Long, number: Long = 0) = HighlightEntity(bookId = bookId, number = number, spineIndex = 0,
        startOffset = 0, endOffset = 1, color = "yellow", text = "x", note = null, chapterTitle = null, createdAt = 1)

    @Test
    fun folderCountsCountLiveBooksPerFolder() = runBlocking {
        val a = db.folderDao().insert(FolderEntity(treeUri = "content://a", name = "a", addedAt = 1))
        val b = db.folderDao().insert(FolderEntity(treeUri = "content://b", name = "b", addedAt = 2))
        book(a); book(a); book(b); book()
        // Soft-deleting a second book in b leaves b at 1, and the expected map puts the folderless
        // book under key 0.
        db.bookDao().markDeleted(book(b), 5)
        val counts = db.bookDao().observeFolderCounts().first().associate { it.folderId to it.count }
        assertEquals(mapOf(0L to 1, a to 2, b to 1), counts)
    }

    @Test
    fun highlightNumbersFollowTheBookHighWaterMark() = runBlocking {
        val bookId = book()
        val dao = db.highlightDao()
        val first = dao.insert(highlight(bookId))
        val second = dao.insert(highlight(bookId))
        dao.markDeleted(first, 9)
        assertEquals(9L to 9L, dao.findIncludingDeleted(first)!!.let { it.deletedAt to it.updatedAt })
        dao.delete(second)
        // Number 2 left with its row, but books.highlightNumberMax still holds it.
        val third = dao.insert(highlight(bookId))
        // Numbers went 1 and 2, so the next is 3, even though the first row is soft-deleted and
        // the second is gone.
        assertEquals(3L, dao.findIncludingDeleted(third)?.number)
        assertEquals(listOf(third), dao.forBook(bookId).map { it.id })
        // A null color leaves the stored yellow in place while the style changes.
        dao.updateColorAndStyle(third, null, "wavy", 10)
        assertEquals("yellow" to "wavy", dao.findIncludingDeleted(third)!!.let { it.color to it.style })
    }

    @Test
    fun confirmedNumberDisplacesAnUnconfirmedHolder() = runBlocking {
        val bookId = book()
        val dao = db.highlightDao()
        val holder = dao.insert(highlight(bookId))
        val other = dao.insert(highlight(bookId))
        // other claims number 1 as confirmed; the call returns the ids it pushed off that number,
        // here the original holder.
        assertEquals(listOf(holder), dao.adoptNumber(other, 1, confirmed = true))
        assertEquals(1L to true, dao.findIncludingDeleted(other)!!.let { it.number to it.numberConfirmed })
        // The displaced holder gets 3, the next number after the book's highest so far, which is
        // 2.
        assertEquals(3L, dao.findIncludingDeleted(holder)?.number)
    }

    @Test
    fun sessionTotalsCountOnlyEndedSessions() = runBlocking {
        val dao = db.readingSessionDao()
        fun session(start: Long) = ReadingSessionEntity(bookHash = "h", bookTitle = "t", startedAt = start, endedAt = 0,
            durationMs = 0, pagesTurned = 0, chaptersVisited = 0, highlightsAdded = 0, startChapter = 0, endChapter = 0)
        val open = dao.insert(session(1_000))
        val done = dao.insert(session(5_000))
        dao.refresh(open, 0, 0, 3, 1, 0, 0, 10, 2, 9, observedAtEpoch = 61_000)
        dao.refresh(done, 65_000, 60_000, 4, 1, 0, 0, 10, 2, 9, observedAtEpoch = 65_000)
        assertEquals(1, dao.count())
        assertEquals(60_000L, dao.totalDuration())
        dao.closeAbandoned()
        // closeAbandoned ends the open session at its last observed time, 61,000, and gives it
        // 61,000 minus its 1,000 start, 60,000 ms.
        assertEquals(61_000L to 60_000L, dao.findById(open)!!.let { it.endedAt to it.durationMs })
        assertEquals(120_000L, dao.totalDuration())
        // 7 is the sum of the 3 and 4 passed as the fourth argument of the two refresh calls.
        assertEquals(7, dao.totalPages())
    }

    @Test
    fun progressIsFoundByTheBookContentHash() = runBlocking {
        val bookId = book(hash = "sha")
        db.progressDao().put(ProgressEntity(bookId = bookId, spineIndex = 2, charOffset = 7, percent = 0.3f, updatedAt = 1))
        // Lookup goes by the book's content hash, not its row id; an unknown hash gives null.
        assertEquals(7, db.progressDao().forBook("sha")?.charOffset)
        assertNull(db.progressDao().forBook("other"))
    }

    @Test
    fun outboxServesDueRowsAndHoldsBlockedOnes() = runBlocking {
        val dao = db.readerSyncDao()
        val endpoint = "http://127.0.0.1:9"
        val key = "account:$endpoint:a1"
        suspend fun put(kind: String, uid: String, dueAt: Long, partition: String = key, account: String? = "a1") =
            dao.putOutbox(ReaderOutboxEntity(partitionKey = partition, endpoint = endpoint, tokenFingerprint = "fp", accountUid = account,
                kind = kind, entityUid = uid, fileSha256 = "sha", revision = 1, payload = "{}", dueAt = dueAt, updatedAt = 1))
        val h = put("highlight", "h1", 100)
        val b = put("book", "sha", 100)
        put("progress", "sha:d", 500)
        val unbound = put("book", "sha2", 50, "pending:$endpoint:fp", null)
        // With now at 200, only the dueAt 100 rows qualify; the pending-partition row is left out
        // despite its earlier dueAt. The book row comes before the highlight that was inserted
        // ahead of it.
        assertEquals(listOf(b, h), dao.dueForIdentity(endpoint, "a1", "fp", 200, 10).map { it.id })

        // Blocking the highlight at revision 1 changes one row, takes it out of due and lists it
        // as blocked with code conflict.
        assertEquals(1, dao.blockConflict(h, 1, "cloud_changed", "{}"))
        assertEquals(listOf(b), dao.dueForIdentity(endpoint, "a1", "fp", 200, 10).map { it.id })
        assertEquals(listOf(h), dao.blockedForIdentity(endpoint, "a1", "fp").map { it.id })
        assertEquals("conflict", dao.pending(key, "highlight", "h1")?.blockedCode)
        // After the book row fails at revision 1, the earliest due time left for this identity is
        // the progress row's 500.
        assertEquals(1, dao.failIfRevision(b, 1, 1_000, "wait", "book_dependency"))
        assertEquals(500L, dao.nextDueAt(endpoint, "a1", "fp"))

        // retryBlocked returns the count of freed rows, and the highlight is due again.
        assertEquals(1, dao.retryBlocked(h, key))
        assertEquals(listOf(h), dao.dueForIdentity(endpoint, "a1", "fp", 200, 10).map { it.id })
        assertEquals(listOf(unbound), dao.unbound(endpoint, "fp").map { it.id })
        // Unresolved rows are keyed only by endpoint and fingerprint: the unbound row's 50 comes
        // back, and a fingerprint with no rows gives null.
        assertEquals(50L, dao.nextDueAtUnresolved(endpoint, "fp"))
        assertNull(dao.nextDueAtUnresolved(endpoint, "other"))
    }

    @Test
    fun signInRekeysUnboundRowsAndKeepsTheFirstClaims() = runBlocking {
        val dao = db.readerSyncDao()
        val unbound = "pending:http://127.0.0.1:9:fp"
        val key = "account:http://127.0.0.1:9:a1"
        dao.putSegment(ReaderSegmentEntity("s1", 1, unbound, "http://127.0.0.1:9", "fp", null, "sha", 1, 2, null, 1, "2026-01-01",
            "UTC", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1))
        dao.claimInitialAccount(ReaderInitialAccountEntity(partitionKey = unbound))
        dao.claimBook(ReaderBookOwnerEntity("sha", unbound, false))
        // The three moves rekey the pending partition's initial account, book owner and segments
        // to the signed-in account; the segment also takes account uid a1.
        dao.moveInitialAccount(unbound, key)
        dao.moveBookOwner(unbound, key)
        dao.moveSegments(unbound, key, "a1")
        // A second claim is skipped: the first owner stands.
        dao.claimInitialAccount(ReaderInitialAccountEntity(partitionKey = "account:other"))
        dao.claimBook(ReaderBookOwnerEntity("sha", "account:other", true))
        assertEquals(key, dao.initialAccount()?.partitionKey)
        assertEquals(key, dao.bookOwner("sha")?.partitionKey)
        assertEquals(listOf("sha"), dao.pendingBookHashes(key))
        assertEquals(listOf("s1"), dao.segmentsForPartition(key).map { it.uid })
        assertEquals("a1", dao.segment("s1")?.accountUid)
        dao.putAck(ReaderAckEntity(key, "book", "sha", revision = 1, updatedAt = 1))
        // putAck on an existing key replaces the row, so the copy with serverVersion 7 is what is
        // read back.
        dao.putAck(dao.ack(key, "book", "sha")!!.copy(serverVersion = 7))
        assertEquals(7L, dao.ack(key, "book", "sha")?.serverVersion)
    }

    @Test
    fun feedbackCandidatesCarryTheWireUidBookHashAndKnownVersion() = runBlocking {
        val id = db.highlightDao().insert(highlight(book(hash = "sha")).copy(uid = "0123456789abcdef0123456789abcdef"))
        val wire = "01234567-89ab-cdef-0123-456789abcdef"
        val dao = db.readerSyncDao()
        // The stored 32-hex uid comes back in dashed 8-4-4-4-12 form; with no feedback row yet,
        // the known version is null.
        assertEquals(listOf(ReaderFeedbackCandidate(wire, "sha", null)), dao.feedbackCandidates("k"))
        dao.putFeedback(ReaderFeedbackEntity("k", wire, "sha", "n1", false, 0, 0, "v2", "[]", 1))
        assertEquals("v2", dao.feedbackCandidates("k").single().version)
        assertTrue(dao.hasActiveFeedbackHighlight("k", wire, "sha"))
        db.highlightDao().markDeleted(id, 5)
        assertFalse(dao.hasActiveFeedbackHighlight("k", wire, "sha"))
    }

    @Test
    fun coReadingPruneDeletesOnlyTheNamedGroups() = runBlocking {
        val dao = db.coReadingDao()
        fun group(uid: String) = CoReadingGroupEntity(uid, uid, "o", 2, null, 0, "sha", null, 0, null, false, 1)
        fun member(group: String) = CoReadingProgressEntity(group, "u", "n", null, 0, 10, null, null, null, null)
        dao.putGroups(listOf(group("g1"), group("g2")))
        dao.putProgress(listOf(member("g1"), member("g2")))
        dao.deleteProgress(listOf("g1"))
        // Only g1's progress and group are removed, and g2 keeps its single member.
        dao.deleteGroups(listOf("g1"))
        assertEquals(listOf("g2"), dao.groupUids())
        assertEquals(1, dao.progress("g2").size)
    }

    @Test
    fun davPendingEventsComeInEnqueueOrder() = runBlocking {
        val dao = db.davSyncDao()
        // Event ids go in out of order to show that pending follows insertion order, not id order,
        // and leaves out the uploaded e1.
        for (id in listOf("e3", "e1", "e2")) dao.insertEvent(DavEventEntity("t", id, "progress", "k", "/$id", ByteArray(1), false))
        dao.markUploaded("t", "e1")
        assertEquals(listOf("e3", "e2"), dao.pending("t").map { it.eventId })
    }

    @Test
    fun syncRunHistoryKeepsTheFiveNewestRunsInOrder() = runBlocking {
        // Seven runs are saved under the same names, with a 2 ms pause between saves that keeps
        // their save times apart.
        val runs = (1..7).map { SyncRunMetrics("dav", "manual").also { m -> m.save(db, "s", "complete"); Thread.sleep(2) } }
        val kept = db.syncPullReceiptDao().records("metrics-dav", "s").map { JSONObject(it.payload).getString("runID") }
        // Only the last five are kept, oldest first, so dropping the first two runs gives the
        // expected list.
        assertEquals(runs.drop(2).map { it.runID }, kept)
    }
}
