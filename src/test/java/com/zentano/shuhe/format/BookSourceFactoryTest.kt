package com.zentano.shuhe.format

import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.data.model.TocEntry
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BookSourceFactoryTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun open(file: File): BookSource = BookSourceFactory.open(file, FormatProbe.detect(file)!!)

    private fun BookSource.text(i: Int) = chapterText(i).filterNot { it.isWhitespace() }

    private fun coverBytes(source: BookSource) = File(source.resourceRoot, source.coverPath!!).readBytes()

    @Test
    fun epub3OpensWithNavTocIsbnCoverAndPlusHref() {
        open(SampleBooks.epub(tmp.newFile("b.epub"))).use { s ->
            assertEquals("红楼梦", s.meta.title)
            assertEquals("曹雪芹", s.meta.author)
            assertEquals("urn:isbn:9787020002207", s.meta.identifier)
            assertEquals(2, s.spineCount)
            assertEquals("第一回甄士隐梦幻识通灵", s.text(0))
            assertEquals("贾雨村风尘怀闺秀", s.text(1))
            assertEquals(listOf(TocEntry(0, "第一回", "s1", 0), TocEntry(1, "第二回", null, 1)), s.toc)
            assertEquals(InternalLink(1, null), s.resolveHref("C++.xhtml", 0))
            assertArrayEquals(SampleBooks.jpeg, coverBytes(s))
        }
    }

    @Test
    fun epub2TakesTocFromSpineNcx() {
        open(SampleBooks.epub(tmp.newFile("b.epub"), nav = false)).use { s ->
            assertEquals(listOf(TocEntry(0, "一", "s1", 0), TocEntry(1, "二", null, 0)), s.toc)
        }
    }

    @Test
    fun fb2OpensSectionsNotesAndLineWrappedCover() {
        open(SampleBooks.fb2(tmp.newFile("b.fb2"))).use { s ->
            assertEquals(BookFormat.FB2, s.meta.format)
            assertEquals("Война и мир", s.meta.title)
            assertEquals("Лев Толстой", s.meta.author)
            assertEquals("1869", s.meta.publishedDate)
            assertEquals("978-5-00-000000-0", s.meta.identifier)
            assertEquals(4, s.spineCount)
            assertEquals(listOf("Часть 1", "Глава 1", "Часть 2", "Примечания"), s.toc.map { it.title })
            assertEquals(1, s.toc[1].depth)
            assertTrue(s.chapterHtml(0).contains("href=\"fb2-3#n1\""))
            assertEquals(InternalLink(3, "n1"), s.resolveHref("fb2-3#n1", 0))
            assertEquals("Часть2Ещё", s.text(2))
            assertArrayEquals(SampleBooks.jpeg, coverBytes(s))
        }
    }

    @Test
    fun fb2KeepsAPictureBeforeTheFirstSectionAsAChapter() {
        val file = SampleBooks.fb2(tmp.newFile("b.fb2"))
        file.writeText(file.readText().replace("<body><section>", "<body><image l:href=\"#c.jpg\"/><section>"))
        open(file).use { s ->
            assertEquals(5, s.spineCount)
            assertTrue(s.chapterHtml(0).contains("<img src=\"media/"))
        }
    }

    @Test
    fun mobiOpensPalmDocTextWithTrailingByte() {
        open(SampleBooks.mobi(tmp.newFile("b.mobi"))).use { s ->
            assertEquals(BookFormat.MOBI, s.meta.format)
            assertEquals("石头记", s.meta.title)
            assertEquals("曹雪芹", s.meta.author)
            assertEquals(3, s.spineCount)
            assertEquals("第一章正文一", s.text(1))
            assertTrue(s.chapterHtml(0).contains("href=\"mobi-1\""))
            assertEquals(listOf(TocEntry(1, "第一章"), TocEntry(2, "第二章")), s.toc)
            assertTrue(s.chapterHtml(2).contains("src=\"media/00002.jpg\""))
            assertArrayEquals(SampleBooks.jpeg, coverBytes(s))
        }
    }

    @Test
    fun azw3ReadsKf8PartWithItsOwnImages() {
        val html = "<html><body><h1>卷一</h1><p>正文<img src=\"kindle:embed:0001?mime=image/jpeg\"/></p></body></html>"
        open(SampleBooks.mobi(tmp.newFile("b.azw3"), kf8Text = html)).use { s ->
            assertEquals(BookFormat.AZW3, s.meta.format)
            assertEquals("卷一正文", s.text(0))
            assertTrue(s.chapterHtml(0).contains("src=\"media/00006.jpg\""))
            assertArrayEquals(SampleBooks.kf8Jpeg, coverBytes(s))
        }
    }

    @Test
    fun azw3FallingBackToMobiReusesItsIndexCache() {
        val file = SampleBooks.mobi(tmp.newFile("b.azw3"), kf8Text = "")
        assertEquals(BookFormat.AZW3, FormatProbe.detect(file))
        val book = BookEntity(id = 7, title = "b", author = null, format = "azw3", filePath = file.path, coverPath = null,
            charCount = 0, chapterCount = 0, addedAt = 0, lastOpenedAt = 0)
        val store = BookIndexStore(RuntimeEnvironment.getApplication())
        BookSourceFactory.open(book, store).use { assertEquals(BookFormat.MOBI, it.meta.format) }
        // The cached index stands for the parsed text: a title written into it shows on the next open.
        val json = File(RuntimeEnvironment.getApplication().filesDir, "book-index/7.json")
        json.writeText(json.readText().replace("第一章", "缓存"))
        BookSourceFactory.open(book, store).use { assertEquals("缓存", it.chapterTitle(1)) }
    }

    @Test
    fun docxOpensHeadingChaptersAndReadsValFalseAsOff() {
        open(SampleBooks.docx(tmp.newFile("b.docx"))).use { s ->
            assertEquals("文档", s.meta.title)
            assertEquals("作者", s.meta.author)
            assertEquals(2, s.spineCount)
            assertEquals(listOf(TocEntry(0, "第一章"), TocEntry(1, "第二章")), s.toc)
            val html = s.chapterHtml(0)
            assertTrue(html.contains("平常<strong>加粗</strong>"))
            assertTrue(html.contains("<ul>") && html.contains("<td>"))
            assertTrue(s.chapterHtml(1).contains("href=\"http://127.0.0.1/\""))
            assertTrue(s.chapterHtml(1).contains("src=\"docx-media/image1.jpg\""))
        }
    }

    @Test
    fun gbkTxtSplitsAtChapterHeadings() {
        open(SampleBooks.txt(tmp.newFile("b.txt"))).use { s ->
            assertEquals(BookFormat.TXT, s.meta.format)
            assertEquals("b", s.meta.title)
            assertEquals(3, s.spineCount)
            assertEquals(listOf(TocEntry(1, "第一章 开端"), TocEntry(2, "第二章 结局")), s.toc)
            assertEquals("第二章 结局海上风云", s.chapterText(2))
            assertNull(s.resourceRoot)
        }
    }
}
