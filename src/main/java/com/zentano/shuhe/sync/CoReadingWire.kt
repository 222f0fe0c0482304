/*
 * Turns the reader server's co-reading JSON into model objects and builds the request paths for a
 * group. Each public parser reads one response shape through the private helpers text, integer,
 * sha, array and objectOrNull, which give null for wrong types or out-of-range numbers instead of
 * throwing. A missing top-level list throws ReaderApiException, while a malformed entry inside a
 * list is dropped on its own. Optional fields fall back to fixed defaults. The locatable function
 * then checks parsed highlights against a local book's spine and chapter lengths.
 */
package com.zentano.shuhe.sync

import org.json.JSONArray
import org.json.JSONObject

object CoReadingWire {
    const val DAV_PROFILE_PATH = "/app/reader/dav-profile"
    const val INBOX_PATH = "/app/reader/co-reading/inbox"
    const val BY_BOOK_PATH = "/app/reader/co-reading/by-book"
    const val UNION_HIGHLIGHTS_PATH = "/app/reader/co-reading/by-book/highlights"

    /**
     * Regex.matches needs the whole string to match, and the pattern accepts lowercase hex only,
     * so sha lowercases its input before testing.
     */
    private val SHA256 = Regex("[0-9a-f]{64}")
    /**
     * Highlight text longer than this is cut to this length rather than rejected.
     */
    private const val MAX_TEXT = 20_000
    private const val MAX_ANNOTATION = 4_000

    /**
     * Each path builder passes the uid through encodeSegment, so a bad uid throws
     * IllegalArgumentException before any path is built.
     */
    fun progressPath(groupUid: String): String =
        "/app/reader/co-reading/${encodeSegment(groupUid)}/progress"

    fun highlightsPath(groupUid: String): String =
        "/app/reader/co-reading/${encodeSegment(groupUid)}/highlights"

    fun leavePath(groupUid: String): String =
        "/app/reader/co-reading/${encodeSegment(groupUid)}/leave"

    // Only letters, digits, '-' and '_' may appear in a group path segment.
    private fun encodeSegment(value: String): String {
        // isLetterOrDigit also accepts non-ASCII letters and digits, so such uids pass unchanged.
        require(value.isNotBlank() && value.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            "共读群标识无效"
        }
        return value
    }

    /**
     * A non-string gives null, and surrounding spaces and uppercase are tolerated: " ABC…" of 64
     * hex digits comes back as "abc…".
     */
    fun sha(value: Any?): String? =
        (value as? String)?.trim()?.lowercase()?.takeIf(SHA256::matches)

    /**
     * A value outside the range becomes null, not clamped: with bounds 1..2, a my_role of 3 gives
     * null.
     */
    private fun integer(value: Any?, minimum: Long, maximum: Long): Long? =
        ReaderWire.integer(value)?.takeIf { it in minimum..maximum }

    /**
     * A non-string such as a JSON number gives null rather than being converted, and a 20,001-char
     * string under MAX_TEXT keeps its first 20,000 chars.
     */
    private fun text(value: Any?, maximum: Int): String? =
        (value as? String)?.let { if (it.length > maximum) it.take(maximum) else it }

    private fun array(value: Any?): JSONArray? = value as? JSONArray

    private fun objectOrNull(value: Any?): JSONObject? = value as? JSONObject

    /**
     * Items that are not objects, or whose group lacks a uid or a valid file sha256, are skipped.
     * Their file, book and delivery may each be null.
     */
    fun inbox(data: JSONObject): CoReadingInbox {
        val items = array(data.opt("items"))
            ?: throw ReaderApiException(0, "共读收件箱缺少列表", true)
        return CoReadingInbox(
            (0 until items.length()).mapNotNull { index ->
                val item = objectOrNull(items.opt(index)) ?: return@mapNotNull null
                group(objectOrNull(item.opt("group")))?.let { group ->
                    CoReadingInboxItem(
                        group = group,
                        file = file(objectOrNull(item.opt("file"))),
                        book = book(objectOrNull(item.opt("book"))),
                        delivery = delivery(objectOrNull(item.opt("delivery")), item)
                    )
                }
            }
        )
    }

    fun groups(data: JSONObject): List<CoReadingGroup> {
        val items = array(data.opt("groups"))
            ?: throw ReaderApiException(0, "共读群列表缺失", true)
        return (0 until items.length()).mapNotNull { index ->
            group(objectOrNull(items.opt(index)))
        }
    }

    /**
     * A group is only returned when it has a non-blank uid and file.sha256 passes the hash check.
     * Other fields fall back to defaults.
     */
    fun group(raw: JSONObject?): CoReadingGroup? {
        raw ?: return null
        val uid = text(raw.opt("group_uid"), 64)?.takeIf { it.isNotBlank() } ?: return null
        val file = objectOrNull(raw.opt("file"))
        val sha256 = sha(file?.opt("sha256")) ?: return null
        return CoReadingGroup(
            uid = uid,
            name = text(raw.opt("group_name"), 128)?.takeIf { it.isNotBlank() } ?: "共读",
            ownerUserId = text(raw.opt("owner_user_id"), 64) ?: "",
            memberCount = integer(raw.opt("member_count"), 0, 100_000)?.toInt() ?: 0,
            myRole = integer(raw.opt("my_role"), 1, 2)?.toInt(),
            aggregateProgressPpm = integer(raw.opt("aggregate_progress_ppm"), 0, 1_000_000)?.toInt() ?: 0,
            fileSha256 = sha256,
            format = text(file?.opt("format") ?: raw.opt("format"), 16)?.lowercase()
        )
    }

    fun file(raw: JSONObject?): CoReadingFile? {
        raw ?: return null
        return CoReadingFile(
            readerFileId = text(raw.opt("reader_file_id"), 64) ?: "",
            sha256 = sha(raw.opt("sha256")) ?: return null,
            format = text(raw.opt("format"), 16)?.lowercase(),
            charCount = integer(raw.opt("char_count"), 0, Long.MAX_VALUE) ?: 0,
            chapterCount = integer(raw.opt("chapter_count"), 0, Int.MAX_VALUE.toLong())?.toInt() ?: 0
        )
    }

    fun book(raw: JSONObject?): CoReadingBook? {
        raw ?: return null
        return CoReadingBook(
            bookId = text(raw.opt("book_id"), 64) ?: "",
            sha256 = sha(raw.opt("sha256")),
            format = text(raw.opt("format"), 16)?.lowercase(),
            title = text(raw.opt("title"), 512)?.takeIf { it.isNotBlank() } ?: "共读书籍",
            author = text(raw.opt("author"), 512)?.takeIf { it.isNotBlank() },
            coverUrl = text(raw.opt("cover_url"), 2048)?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * This gives null only when both objects are absent. With only the item present, every
     * delivery field takes its default.
     */
    fun delivery(raw: JSONObject?, item: JSONObject? = null): CoReadingDelivery? {
        if (raw == null && item == null) return null
        val state = CoReadingFileState.fromWire(integer(raw?.opt("file_state"), 0, 99)?.toInt())
        return CoReadingDelivery(
            fileState = state,
            state = text(raw?.opt("state"), 32)?.takeIf { it.isNotBlank() },
            attemptCount = integer(raw?.opt("attempt_count"), 0, 100_000)?.toInt() ?: 0,
            lastError = text(raw?.opt("last_error"), 500)?.takeIf { it.isNotBlank() },
            installRequired = item?.opt("install_required") as? Boolean ?: !state.canDownload
        )
    }

    /**
     * A row needs a uid, spine, start and end, with end greater than start. A row with start 10
     * and end 10 is dropped.
     */
    fun highlights(data: JSONObject, groupUid: String): List<CoReadingPeerHighlight> {
        val items = array(data.opt("items"))
            ?: throw ReaderApiException(0, "共读划线列表缺失", true)
        return (0 until items.length()).mapNotNull { index ->
            val item = objectOrNull(items.opt(index)) ?: return@mapNotNull null
            val uid = text(item.opt("uid"), 128)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val spine = integer(item.opt("spine"), 0, Int.MAX_VALUE.toLong())?.toInt()
                ?: return@mapNotNull null
            val begin = integer(item.opt("start"), 0, Int.MAX_VALUE.toLong())?.toInt()
                ?: return@mapNotNull null
            val end = integer(item.opt("end"), 0, Int.MAX_VALUE.toLong())?.toInt()
                ?: return@mapNotNull null
            if (end <= begin) return@mapNotNull null
            val author = objectOrNull(item.opt("author"))
            val lights = array(item.opt("lights"))
            CoReadingPeerHighlight(
                groupUid = groupUid,
                uid = uid,
                noteUid = text(item.opt("note_uid"), 128)?.takeIf { it.isNotBlank() },
                authorUid = text(author?.opt("uid"), 64) ?: "",
                authorName = text(author?.opt("name"), 64)?.takeIf { it.isNotBlank() } ?: "共读者",
                authorAvatar = text(author?.opt("avatar"), 2048)?.takeIf { it.isNotBlank() },
                chapterId = text(item.opt("chapter_id"), 128)?.takeIf { it.isNotBlank() },
                spine = spine,
                start = begin,
                end = end,
                color = CoReadingWireStyle.color(integer(item.opt("color"), 0, 99)?.toInt()),
                style = CoReadingWireStyle.style(integer(item.opt("style"), 0, 99)?.toInt()),
                text = text(item.opt("text"), MAX_TEXT) ?: "",
                annotation = text(item.opt("annotation"), MAX_ANNOTATION)?.takeIf { it.isNotBlank() },
                lightsJson = lights?.toString().orEmpty()
            )
        }
    }

    /**
     * Members without a uid are dropped. A missing role becomes 2 and a missing progress becomes
     * 0.
     */
    fun progress(data: JSONObject): CoReadingGroupProgress {
        val members = array(data.opt("members"))
            ?: throw ReaderApiException(0, "共读进度列表缺失", true)
        return CoReadingGroupProgress(
            members = (0 until members.length()).mapNotNull { index ->
                val member = objectOrNull(members.opt(index)) ?: return@mapNotNull null
                CoReadingMemberProgress(
                    uid = text(member.opt("uid"), 64)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                    name = text(member.opt("name"), 64)?.takeIf { it.isNotBlank() } ?: "共读者",
                    avatar = text(member.opt("avatar"), 2048)?.takeIf { it.isNotBlank() },
                    role = integer(member.opt("role"), 1, 2)?.toInt() ?: 2,
                    progressPpm = integer(member.opt("progress_ppm"), 0, 1_000_000)?.toInt() ?: 0,
                    progressSpine = integer(member.opt("progress_spine"), 0, Int.MAX_VALUE.toLong())?.toInt(),
                    progressOffset = integer(member.opt("progress_offset"), 0, Int.MAX_VALUE.toLong())
                        ?.toInt(),
                    lastReadAt = text(member.opt("last_read_at"), 40),
                    joinedAt = text(member.opt("joined_at"), 40)
                )
            },
            aggregatePpm = integer(data.opt("aggregate_progress_ppm"), 0, 1_000_000)
                ?.toInt() ?: 0
        )
    }

    fun profile(data: JSONObject?): CoReadingProfile? {
        data ?: return null
        // Whitespace and then slashes are trimmed, so " /books/ " becomes "books". A root of "/"
        // ends up empty and is rejected below.
        val root = text(data.opt("root"), 512)?.trim()?.trim('/') ?: return null
        val endpoint = text(data.opt("endpoint"), 2_048)?.trim() ?: return null
        if (root.isEmpty() || endpoint.isEmpty()) return null
        return CoReadingProfile(root, endpoint, text(data.opt("verified_at"), 40))
    }

    /**
     * Keeps only rows whose range fits the local book: the spine must lie below spineCount and the
     * end must not pass that chapter's length. Because && stops at the first false check,
     * chapterLength is never called with a spine outside 0 until spineCount.
     */
    fun locatable(
        rows: List<CoReadingPeerHighlight>,
        spineCount: Int,
        chapterLength: (Int) -> Int
    ): List<CoReadingPeerHighlight> = rows.filter { row ->
        row.spine in 0 until spineCount &&
            row.start >= 0 &&
            row.end > row.start &&
            row.end <= chapterLength(row.spine)
    }
}
