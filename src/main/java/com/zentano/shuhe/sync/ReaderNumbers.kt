/*
 * Reconciles a highlight's per-book sequence number with the number the server reports, and writes
 * accepted numbers back onto outgoing change payloads. accept checks ownership, the book's content
 * hash and stored acknowledgements. It then either adopts the server number as confirmed and
 * queues the changed rows, or, when another highlight holds that number, keeps or allocates an
 * unconfirmed local one. applyWireNumber and accept both read acknowledged numbers back through
 * cloudNumber, and every rejection throws ReaderApiException via invalid.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import org.json.JSONObject

internal object ReaderNumbers {
    suspend fun accept(
        context: Context,
        db: ShuheDatabase,
        target: ReaderTarget,
        partitionKey: String,
        highlightUid: String,
        fileHash: String,
        result: JSONObject
    ) {
        // A missing or null highlight_number means there is nothing to reconcile, but a present
        // value that is not an integer or is out of range throws instead.
        val serverNumber = value(result, "highlight_number") ?: return
        val highlightDao = db.highlightDao()
        val syncDao = db.readerSyncDao()
        val uid = ReaderWire.toUuid(highlightUid)
        val entity = highlightDao.findByUidAliases(uid, uid.replace("-", "")) ?: return
        // Only highlights owned by this partition key are renumbered.
        if (syncDao.highlightOwner(ReaderWire.toUuid(entity.uid))?.partitionKey != partitionKey) return
        db.bookDao().findIncludingDeleted(entity.bookId)
            ?.contentHash
            ?.takeIf { it == fileHash }
            ?: return

        // Without a maximum, the server number is used, so reserveNumber still receives at least
        // that value; for example, number 7 with no max gives maximum 7.
        val maximum = value(result, "highlight_number_max") ?: serverNumber
        if (maximum < serverNumber) invalid("光语划线最大序号无效")
        val existingAck = syncDao.ack(partitionKey, "highlight", uid)
        // This is the number the server already acknowledged for this highlight, and a different
        // new number is rejected.
        val existingServer = cloudNumber(existingAck, uid, fileHash)
        if (existingServer != null && existingServer != serverNumber) {
            invalid("光语已确认的划线序号发生变化")
        }
        // A confirmed local number that differs from the server's can only be checked against an
        // ack, so without one the call fails rather than overwriting it.
        if (entity.numberConfirmed && entity.number != serverNumber && existingServer == null) {
            invalid("划线已确认序号缺少可核对的账号映射")
        }

        // No other highlight of the same account in books with this content may already hold the number.
        val groupBookIds = db.bookDao().allIncludingDeleted()
            .filter { it.contentHash == fileHash }
            .map { it.id }
            .toSet()
        highlightDao.allIncludingDeleted().forEach { highlight ->
            val highlightId = ReaderWire.toUuid(highlight.uid)
            if (highlight.bookId !in groupBookIds || highlightId == uid) return@forEach
            if (syncDao.highlightOwner(highlightId)?.partitionKey != partitionKey) return@forEach
            val ack = syncDao.ack(partitionKey, "highlight", highlightId)
            if (cloudNumber(ack, highlightId, fileHash) == serverNumber) {
                invalid("光语返回重复的划线序号")
            }
        }

        val collisions = highlightDao.numberCollisions(entity.bookId, serverNumber, entity.id)
        // This starts true when the ack already holds this number but the row still carries
        // another one, which sends the row down the keep-or-allocate path.
        var hasCollision = existingServer != null &&
            existingServer == serverNumber &&
            entity.number != serverNumber
        // An occupant from another partition, or one with its own acknowledged number, counts as a
        // collision. An unacknowledged confirmed occupant from this partition is an error. An
        // unacknowledged unconfirmed one does not block adoption.
        collisions.forEach { local ->
            val localUid = ReaderWire.toUuid(local.uid)
            val localPartitionKey = syncDao.highlightOwner(localUid)?.partitionKey
                ?: invalid("划线序号占用者的账号归属未知")
            if (localPartitionKey != partitionKey) {
                hasCollision = true
                return@forEach
            }
            val ack = syncDao.ack(partitionKey, "highlight", localUid)
            if (cloudNumber(ack, localUid, fileHash) != null) {
                hasCollision = true
            } else if (local.numberConfirmed) {
                invalid("划线已确认序号缺少可核对的账号映射")
            }
        }

        // The reservation runs before either branch, so the nextNumber fallback below comes after
        // it.
        highlightDao.reserveNumber(entity.bookId, maximum)
        if (!hasCollision) {
            if (entity.numberConfirmed && entity.number != serverNumber) {
                invalid("光语已确认的划线序号发生变化")
            }
            // adoptNumber returns the ids of the rows it changed, and each one is handed to the
            // sync queue.
            val changed = highlightDao.adoptNumber(entity.id, serverNumber, true)
            val queue = ReaderSyncQueue(context)
            changed.forEach { id ->
                queue.enqueueHighlightInTransaction(target, id)
            }
            return
        }

        // The server number is taken: keep the local number if it is free, otherwise take the next one.
        val preserve = entity.number.takeIf { candidate ->
            candidate > 0 && highlightDao
                .numberCollisions(entity.bookId, candidate, entity.id)
                .isEmpty()
        }
        // A zero, negative or occupied local number falls back to nextNumber, and the result is
        // stored unconfirmed.
        val assigned = preserve ?: highlightDao.nextNumber(entity.bookId)
        highlightDao.updateNumber(entity.id, assigned, false)
    }

    suspend fun applyWireNumber(
        db: ShuheDatabase,
        partitionKey: String,
        changeUid: String,
        wire: JSONObject
    ): JSONObject {
        // The method edits a copy of the serialized wire, so the caller's object stays untouched
        // and every early return yields an unchanged copy.
        val updated = JSONObject(wire.toString())
        val uid = ReaderWire.toUuid(changeUid)
        val wireUid = wire.opt("highlight_uid") as? String ?: return updated
        val wireHash = wire.opt("file_sha256") as? String ?: return updated
        if (ReaderWire.toUuid(wireUid) != uid) return updated

        val syncDao = db.readerSyncDao()
        if (syncDao.highlightOwner(uid)?.partitionKey != partitionKey) return updated
        val highlight = db.highlightDao().findByUidAliases(uid, uid.replace("-", ""))
            ?: return updated
        db.bookDao().findIncludingDeleted(highlight.bookId)
            ?.contentHash
            ?.takeIf { it == wireHash }
            ?: return updated
        val ack = syncDao.ack(partitionKey, "highlight", uid) ?: return updated
        val accepted = cloudNumber(ack, uid, wireHash) ?: return updated
        val base = ReaderWire.integer(wire.opt("base_version")) ?: return updated
        // A base_version newer than the acknowledged version leaves the number off; for example,
        // base 5 against ack version 4 returns the copy unchanged.
        if (base > ack.serverVersion) return updated
        return updated.put("highlight_number", accepted)
    }

    private fun cloudNumber(
        row: ReaderAckEntity?,
        highlightUid: String,
        fileHash: String
    ): Long? {
        // A missing row, a version outside 1 to 9_007_199_254_740_991, or a row recorded for
        // another uid yields no number.
        if (row == null || row.serverVersion !in 1L until 9_007_199_254_740_992L ||
            row.entityUid != highlightUid
        ) {
            return null
        }
        // An unparsable cached payload yields null rather than an error.
        val cached = row.payload
            ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            ?: return null
        val value = cached.opt("highlight_uid") as? String ?: return null
        // The cache must name the same highlight and file hash, so an ack made against different
        // book content is not reused.
        if (ReaderWire.toUuid(value) != highlightUid || cached.opt("file_sha256") != fileHash) {
            return null
        }
        // Unlike the checks above, an invalid cached number throws through value instead of
        // returning null.
        return value(cached, "highlight_number")
    }

    private fun value(result: JSONObject, field: String): Long? {
        // Absent or null fields return null, and only integers from 1 to 9_007_199_254_740_991
        // pass.
        if (!result.has(field) || result.isNull(field)) return null
        return ReaderWire.integer(result.get(field))
            ?.takeIf { it in 1L..9_007_199_254_740_991L }
            ?: invalid("光语划线序号无效")
    }

    private fun invalid(message: String): Nothing =
        throw ReaderApiException(0, message, false)
}
