/*
 * Room access to the highlights table, where a non-null deletedAt marks a row as soft-deleted.
 * Reader queries return only live rows, while the sync and numbering queries also see deleted
 * ones. Each book's highlight numbers come from numberMax, which takes the larger of the highest
 * stored number and books.highlightNumberMax. Because reserveNumber only ever raises that book
 * value, a number stays taken even after its row is hard-deleted. insert, nextNumber and
 * adoptNumber each run as one transaction, so reading the maximum and reserving a number happen
 * together.
 */
package com.zentano.shuhe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface HighlightDao {
    /**
     * Sorting by spine position and then by start offset puts the rows in reading order.
     */
    @Query("SELECT * FROM highlights WHERE deletedAt IS NULL AND bookId = :bookId ORDER BY spineIndex, startOffset")
    fun observeForBook(bookId: Long): Flow<List<HighlightEntity>>

    @Query("SELECT * FROM highlights WHERE deletedAt IS NULL AND bookId = :bookId ORDER BY spineIndex, startOffset")
    suspend fun forBook(bookId: Long): List<HighlightEntity>

    @Query("SELECT COUNT(*) FROM highlights WHERE deletedAt IS NULL AND bookId = :bookId")
    fun observeCount(bookId: Long): Flow<Int>

    @Query("SELECT * FROM highlights WHERE bookId = :bookId AND spineIndex = :spineIndex AND deletedAt IS NULL ORDER BY startOffset")
    suspend fun forChapter(bookId: Long, spineIndex: Int): List<HighlightEntity>

    @Insert
    suspend fun insertRow(highlight: HighlightEntity): Long

    @Transaction
    suspend fun insert(highlight: HighlightEntity): Long {
        // 已有编号保持不动，缺号才补新号。
        val n = if (highlight.number > 0) highlight.number else nextNumber(highlight.bookId)
        reserveNumber(highlight.bookId, n)
        // 先登记编号，再写入带编号的划线。
        return insertRow(highlight.copy(number = n))
    }

    /** A null colour or style keeps the stored one. */
    @Query("UPDATE highlights SET color = COALESCE(:color, color), style = COALESCE(:style, style), updatedAt = :ts WHERE id = :id")
    suspend fun updateColorAndStyle(id: Long, color: String?, style: String?, ts: Long)

    /**
     * The note is always overwritten, so passing null clears it, unlike color and style.
     */
    @Query("UPDATE highlights SET color = COALESCE(:color, color), style = COALESCE(:style, style), note = :note, updatedAt = :ts WHERE id = :id")
    suspend fun updateStyleAndNote(id: Long, color: String?, style: String?, note: String?, ts: Long)

    @Query("UPDATE highlights SET note = :note, updatedAt = :ts WHERE id = :id")
    suspend fun updateNote(id: Long, note: String?, ts: Long)

    /** Also stamps updatedAt, so the deletion counts as a change for sync. */
    @Query("UPDATE highlights SET deletedAt = :ts, updatedAt = :ts WHERE id = :id")
    suspend fun markDeleted(id: Long, ts: Long)

    /**
     * Only live rows are stamped, so rows that were already deleted keep their first deletion
     * time.
     */
    @Query("UPDATE highlights SET deletedAt = :ts, updatedAt = :ts WHERE bookId = :bookId AND deletedAt IS NULL")
    suspend fun markDeletedForBook(bookId: Long, ts: Long)

    /**
     * The book's highlightNumberMax is left unchanged, so the removed row's number stays reserved.
     */
    @Query("DELETE FROM highlights WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM highlights WHERE bookId = :bookId")
    suspend fun deleteForBook(bookId: Long)

    /**
     * If the stored maximum is 5 and the book records 9, the result is 9. With no rows and no book
     * row, both COALESCE calls give 0, so the result is 0.
     */
    @Query(
        "SELECT MAX(COALESCE((SELECT MAX(number) FROM highlights WHERE bookId = :bookId), 0), " +
            "COALESCE((SELECT highlightNumberMax FROM books WHERE id = :bookId), 0))"
    )
    suspend fun numberMax(bookId: Long): Long

    /** 新建、补号和光语协商都从这里拿号：取当前最大号加一并登记。 */
    @Transaction
    suspend fun nextNumber(bookId: Long): Long {
        // check throws IllegalStateException once the maximum reaches MAX_NUMBER, so the next
        // number never goes past the cap.
        val next = numberMax(bookId).let { current ->
            check(current < MAX_NUMBER) { "划线序号已达上限" }
            current + 1
        }
        reserveNumber(bookId, next)
        return next
    }

    /** 登记本书已占用的编号：books.highlightNumberMax 只升不降。 */
    @Query("UPDATE books SET highlightNumberMax = MAX(highlightNumberMax, :number) WHERE id = :bookId")
    suspend fun reserveNumber(bookId: Long, number: Long)

    /** 用于协商/补号时写入已申领的编号。 */
    @Query("UPDATE highlights SET number = :number, numberConfirmed = :confirmed WHERE id = :id")
    suspend fun updateNumber(id: Long, number: Long, confirmed: Boolean)

    /**
     * 采纳光语返回的划线序号为权威编号。
     * 本书其他划线占用同号时：
     * - 本次已确认、对方未确认 → 为对方重新取号，返回被腾挪划线的 id；
     * - 本次已确认、对方也已确认 → 抛异常；
     * - 本次未确认 → 为本划重新取号。
     */
    @androidx.room.Transaction
    suspend fun adoptNumber(
        id: Long,
        number: Long,
        confirmed: Boolean,
    ): List<Long> {
        // Zero, a negative number or a number above the cap throws IllegalArgumentException.
        require(number in 1..MAX_NUMBER)
        var authoritativeNumber = number
        val highlight = findIncludingDeleted(id) ?: return emptyList()
        // This reservation happens before any early return, so even a number that is then ignored
        // still raises the book's maximum.
        reserveNumber(highlight.bookId, authoritativeNumber)
        // A confirmed number is never replaced by an unconfirmed one.
        if (highlight.numberConfirmed && !confirmed) return emptyList()
        // Throwing here rolls back the whole transaction, including the reservation above.
        if (highlight.numberConfirmed && confirmed && highlight.number != authoritativeNumber) {
            error("光语已确认的划线序号发生变化")
        }

        val displaced = mutableListOf<Long>()
        // This query does not filter on deletedAt, so soft-deleted rows count as collisions too.
        val collisions = numberCollisions(
            bookId = highlight.bookId,
            number = authoritativeNumber,
            exceptId = id,
        )
        for (collision in collisions) {
            // The collision list is fetched once, for the original number, so every later
            // collision draws one more number. Example: an unconfirmed adoption of 4, where two
            // rows hold 4 and the maximum is 9, leaves this highlight with 11.
            if (!confirmed || collision.numberConfirmed) {
                if (confirmed) error("光语返回重复的划线序号")
                authoritativeNumber = nextNumber(highlight.bookId)
                continue
            }
            // Example: a confirmed 4 held by unconfirmed row 12, with maximum 9, moves row 12 to
            // 10, unconfirmed, and its id is returned.
            updateNumber(collision.id, nextNumber(highlight.bookId), false)
            displaced.add(collision.id)
        }
        updateNumber(id, authoritativeNumber, confirmed)
        return displaced
    }

    /**
     * Every listed column is overwritten, nulls included, so a null deletedAt brings a deleted row
     * back.
     */
    @Query("UPDATE highlights SET color = :color, style = :style, note = :note, text = :text, deletedAt = :deletedAt, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateFromSync(id: Long, color: String, style: String, note: String?, text: String, deletedAt: Long?, updatedAt: Long)

    @Query("UPDATE highlights SET spineIndex = :spine, startOffset = :start, endOffset = :end, color = :color, style = :style, text = :text, note = :note, chapterTitle = :chapterTitle, deletedAt = :deletedAt, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateFromDavV2(
        id: Long, spine: Int, start: Int, end: Int,
        color: String, style: String, text: String, note: String?,
        chapterTitle: String?, deletedAt: Long?, updatedAt: Long,
    )

    @Query("SELECT * FROM highlights WHERE id = :id")
    suspend fun findIncludingDeleted(id: Long): HighlightEntity?

    /** 全部划线（含已删除）。 */
    @Query("SELECT * FROM highlights")
    suspend fun allIncludingDeleted(): List<HighlightEntity>

    /** 查找本书中占用同一编号的其他划线。 */
    @Query(
        "SELECT * FROM highlights WHERE bookId = :bookId AND number = :number AND id <> :exceptId",
    )
    /**
     * Deleted rows are included here on purpose, since their numbers are still reserved.
     */
    suspend fun numberCollisions(
        bookId: Long,
        number: Long,
        exceptId: Long,
    ): List<HighlightEntity>

    /**
     * deletedAt NULL means live; markDeleted stores the deletion timestamp there instead.
     */
    @Query("SELECT * FROM highlights WHERE deletedAt IS NULL ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<HighlightEntity>>

    @Query("SELECT COUNT(*) FROM highlights WHERE deletedAt IS NULL")
    fun observeTotalCount(): Flow<Int>

    @Query("SELECT * FROM highlights WHERE uid = :uid AND deletedAt IS NULL")
    suspend fun findByUid(uid: String): HighlightEntity?

    /** 按 UID 的两种写法（wireUid 与 compactUid）查询。 */
    @Query("SELECT * FROM highlights WHERE uid IN (:wireUid, :compactUid) AND deletedAt IS NULL LIMIT 1")
    suspend fun findByUidAliases(wireUid: String, compactUid: String): HighlightEntity?

    companion object {
        /** 划线序号上限：2^53 - 1。 */
        private const val MAX_NUMBER = 9_007_199_254_740_991L
    }
}
