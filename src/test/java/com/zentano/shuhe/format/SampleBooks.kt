/*
 * Builds small EPUB, FB2, MOBI, DOCX and GBK text books in code and writes each to the given file,
 * which is returned. The EPUB and DOCX builders pass their parts to zip, and FB2 and TXT write the
 * file directly. MOBI builds record 0 with record0, encodes the text with palmDocLiterals and
 * packs all records with pdb. The lazy JPEG byte arrays are created once and reused by every
 * builder that embeds an image.
 */
package com.zentano.shuhe.format

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** Tiny sample books of each format, built in code for the format and import tests. */
object SampleBooks {
    /**
     * Encodes a blank RGB image of w by h pixels as JPEG into memory through ImageIO.
     */
    private fun jpeg(w: Int, h: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /**
     * The two images differ in size (4×6 and 8×8), so their bytes and dimensions tell them apart.
     */
    val jpeg: ByteArray by lazy { jpeg(4, 6) }
    val kf8Jpeg: ByteArray by lazy { jpeg(8, 8) }

    /**
     * Writes the entries in the order given. Each body must be a String (encoded as UTF-8) or a
     * ByteArray; any other type fails the cast.
     */
    private fun zip(file: File, vararg entries: Pair<String, Any>): File {
        ZipOutputStream(file.outputStream()).use { z ->
            for ((name, body) in entries) {
                z.putNextEntry(ZipEntry(name))
                z.write(if (body is String) body.toByteArray() else body as ByteArray)
                z.closeEntry()
            }
        }
        return file
    }

    /** EPUB 3 with a nav document (or EPUB 2 with an NCX only); the second chapter's href holds '+'. */
    fun epub(file: File, nav: Boolean = true): File {
        // When nav is false the manifest lists only the NCX, but nav.xhtml is still written into
        // the zip below.
        val navItem = if (nav) """<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav scripted"/>""" else ""
        val opf = """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0">
<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>红楼梦</dc:title><dc:creator>曹雪芹</dc:creator>
<dc:language>zh</dc:language><dc:identifier>id1</dc:identifier><dc:identifier>urn:isbn:9787020002207</dc:identifier></metadata>
<manifest><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="C++.xhtml" media-type="application/xhtml+xml"/>
<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>$navItem
<item id="img" href="images/cover.jpg" media-type="image/jpeg" properties="cover-image svg"/></manifest>
<spine toc="ncx"><itemref idref="c1"/><itemref idref="c2"/></spine></package>"""
        // The landmarks nav comes before the toc nav. The toc nests the second chapter under the
        // first, and the first entry carries the #s1 fragment.
        val navDoc = """<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><body>
<nav epub:type="landmarks"><ol><li><a href="C++.xhtml">封底</a></li></ol></nav>
<nav epub:type="toc"><ol><li><a href="c1.xhtml#s1">第一回</a><ol><li><a href="C++.xhtml">第二回</a></li></ol></li></ol></nav></body></html>"""
        // The NCX points at the same two targets as the nav toc: c1.xhtml#s1 and C++.xhtml.
        val ncx = """<ncx><navMap><navPoint id="p1"><navLabel><text>一</text></navLabel><content src="c1.xhtml#s1"/></navPoint>
<navPoint id="p2"><navLabel><text>二</text></navLabel><content src="C++.xhtml"/></navPoint></navMap></ncx>"""
        // mimetype is passed first, so it becomes the first entry in the archive.
        return zip(
            file,
            "mimetype" to "application/epub+zip",
            "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
            "OEBPS/content.opf" to opf,
            "OEBPS/nav.xhtml" to navDoc,
            "OEBPS/toc.ncx" to ncx,
            "OEBPS/c1.xhtml" to """<html><body><h1 id="s1">第一回</h1><p>甄士隐梦幻识通灵</p></body></html>""",
            "OEBPS/C++.xhtml" to """<html><body><p>贾雨村风尘怀闺秀</p></body></html>""",
            "OEBPS/images/cover.jpg" to jpeg,
        )
    }

    /** FB2 with two sections, a nested one, a note and a cover binary in base64 with line breaks. */
    fun fb2(file: File): File {
        // The MIME encoder breaks the base64 into 32-character lines joined by "\n", so the binary
        // element spans several lines.
        val base64 = Base64.getMimeEncoder(32, "\n".toByteArray()).encodeToString(jpeg)
        file.writeText(
            """<?xml version="1.0" encoding="utf-8"?>
<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns:l="http://www.w3.org/1999/xlink">
<description><title-info><author><first-name>Лев</first-name><last-name>Толстой</last-name></author>
<book-title>Война и мир</book-title><lang>ru</lang><coverpage><image l:href="#c.jpg"/></coverpage></title-info>
<publish-info><year>1869</year><isbn>978-5-00-000000-0</isbn></publish-info></description>
<body><section><title><p>Часть 1</p></title><p>Текст<a l:href="#n1" type="note">1</a></p>
<section><title><p>Глава 1</p></title><p>Вложенный</p></section></section>
<section><title><p>Часть 2</p></title><p>Ещё</p></section></body>
<body name="notes"><section id="n1"><title><p>Примечания</p></title><p>Сноска</p></section></body>
<binary id="c.jpg" content-type="image/jpeg">
$base64
</binary></FictionBook>""",
        )
        return file
    }

    /** PDB header with 8-byte record entries, then the records. */
    private fun pdb(records: List<ByteArray>): ByteArray {
        // The header is 78 fixed bytes, then 8 bytes per record entry, then 2 padding bytes; with
        // 3 records that is 78 + 24 + 2 = 104.
        val head = ByteBuffer.allocate(78 + 8 * records.size + 2)
        head.put("sample".toByteArray())
        // The type and creator "BOOKMOBI" occupy bytes 60 to 67, and the record count is a short
        // at 76.
        head.position(60)
        head.put("BOOKMOBI".toByteArray())
        head.putShort(76, records.size.toShort())
        // The first record starts right after the header, and each later offset adds the size of
        // the record before it.
        var offset = head.capacity()
        records.forEachIndexed { i, r ->
            head.putInt(78 + 8 * i, offset)
            // In the second half of each entry the attribute byte is 0 and the three-byte unique
            // id is 2·i.
            head.putInt(82 + 8 * i, 2 * i)
            offset += r.size
        }
        return records.fold(head.array()) { acc, r -> acc + r }
    }

    /** Record 0: PalmDOC header, MOBI header (232 bytes) and EXTH (100 author, 503 title, 201 cover). */
    private fun record0(textLength: Int, compression: Int, version: Int, firstImage: Int): ByteArray {
        // EXTH 201 carries a four-byte value of zero.
        val exth = listOf(100 to "曹雪芹".toByteArray(), 503 to "石头记".toByteArray(), 201 to ByteBuffer.allocate(4).array())
        // EXTH size is a 12-byte header plus, for each record, 8 bytes and its data: 12 + (8+9) +
        // (8+9) + (8+4) = 58.
        val exthSize = 12 + exth.sumOf { 8 + it.second.size }
        val title = "Full Name".toByteArray()
        // 16 bytes of PalmDOC header and 232 of MOBI header make 248. The EXTH, the title and 4
        // trailing zero bytes follow: 248 + 58 + 9 + 4 = 319.
        val b = ByteBuffer.allocate(248 + exthSize + title.size + 4)
        // PalmDOC header: compression at 0, uncompressed text length at 4, one text record at 8
        // and a record size of 4096 at 10.
        b.putShort(0, compression.toShort()).putInt(4, textLength).putShort(8, 1).putShort(10, 4096)
        b.position(16)
        // After "MOBI" come the header length of 232, type 2 and text encoding 65001, the UTF-8
        // code page.
        b.put("MOBI".toByteArray()).putInt(232).putInt(2).putInt(65001)
        // Offsets are from the start of the record. The full-name offset, 248 + exthSize, points
        // at the title bytes written right after the EXTH.
        b.putInt(36, version).putInt(84, 248 + exthSize).putInt(88, title.size).putInt(108, firstImage)
        b.position(248)
        b.put("EXTH".toByteArray()).putInt(exthSize).putInt(exth.size)
        // Each EXTH record's length counts its own 8-byte type-and-length header.
        for ((type, data) in exth) b.putInt(type).putInt(8 + data.size).put(data)
        b.put(title)
        return b.array()
    }

    /** PalmDoc stream of literals only: bytes outside 0x09..0x7F go behind a 0x01 count byte. */
    private fun palmDocLiterals(text: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out ->
            for (byte in text) {
                // Bytes 0x01 to 0x08 and 0x80 and above are PalmDOC codes, so each byte outside
                // 0x09..0x7F gets a count byte of 1 in front and is read as one literal. A
                // three-byte UTF-8 character thus becomes six bytes.
                if ((byte.toInt() and 0xFF) !in 0x09..0x7F) out.write(1)
                out.write(byte.toInt())
            }
        }.toByteArray()

    /**
     * Each ten-character placeholder is later replaced by a ten-digit number, so the byte length
     * of the HTML stays the same.
     */
    val mobiHtml: String =
        "<html><head><title>x</title></head><body><p>目录</p><p><a filepos=AAAAAAAAAA>第一章</a></p>" +
            "<p><a filepos=BBBBBBBBBB>第二章</a></p><mbp:pagebreak/><h1>第一章</h1><p>正文一</p>" +
            "<mbp:pagebreak/><h1>第二章</h1><p>正文二<img recindex=\"00001\"></p></body></html>"

    /**
     * MOBI 6: PalmDoc text record with one trailing byte, a JPEG record. With [kf8Text] a BOUNDARY
     * record, a version 8 record 0, its text record and its own JPEG follow.
     */
    fun mobi(file: File, kf8Text: String? = null): File {
        // These are the UTF-8 byte offsets where each "<mbp:pagebreak" starts. They are measured
        // before the substitution, which is valid because the substitution keeps every length.
        val breaks = Regex("<mbp:pagebreak").findAll(mobiHtml).map { mobiHtml.take(it.range.first).toByteArray().size }.toList()
        val html = mobiHtml.replace("AAAAAAAAAA", breaks[0].toString().padStart(10, '0'))
            .replace("BBBBBBBBBB", breaks[1].toString().padStart(10, '0'))
        val text = html.toByteArray()
        // Record 0 declares PalmDOC compression 2, version 6 and first image record 2, which is
        // the JPEG. The text record ends with one zero trailing byte.
        val records = mutableListOf(record0(text.size, 2, 6, 2), palmDocLiterals(text) + byteArrayOf(0), jpeg)
        if (kf8Text != null) {
            val kf8 = kf8Text.toByteArray()
            // The KF8 record 0 sits at index 4, so its first image 2, counted from there, reaches
            // kf8Jpeg at index 6. It declares no compression and a text length of at least 10.
            records += listOf("BOUNDARY".toByteArray(), record0(maxOf(kf8.size, 10), 1, 8, 2), kf8, kf8Jpeg)
        }
        file.writeBytes(pdb(records))
        return file
    }

    /** DOCX: two Heading 1 chapters, a list, a table, an image, an external link and `<w:b w:val="false"/>`. */
    fun docx(file: File): File {
        // This namespace declaration is reused in the document, styles and numbering parts.
        val w = """xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main""""
        // Builds a paragraph with the Heading1 style, whose styleId is defined in styles.xml.
        val h1 = { t: String -> """<w:p><w:pPr><w:pStyle w:val="Heading1"/></w:pPr><w:r><w:t>$t</w:t></w:r></w:p>""" }
        // The first run sets bold with w:val="false" and the next sets plain bold. rId1 embeds
        // media/image1.jpg, and rId2 is the external hyperlink.
        val document = """<w:document $w xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships"
 xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main"><w:body>${h1("第一章")}
<w:p><w:r><w:rPr><w:b w:val="false"/></w:rPr><w:t>平常</w:t></w:r><w:r><w:rPr><w:b/></w:rPr><w:t>加粗</w:t></w:r></w:p>
<w:p><w:pPr><w:numPr><w:ilvl w:val="0"/><w:numId w:val="1"/></w:numPr></w:pPr><w:r><w:t>条目</w:t></w:r></w:p>
<w:tbl><w:tr><w:tc><w:p><w:r><w:t>单元格</w:t></w:r></w:p></w:tc></w:tr></w:tbl>${h1("第二章")}
<w:p><w:hyperlink r:id="rId2"><w:r><w:t>链接</w:t></w:r></w:hyperlink><w:r><w:drawing><a:blip r:embed="rId1"/></w:drawing></w:r></w:p>
</w:body></w:document>"""
        return zip(
            file,
            "[Content_Types].xml" to """<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"/>""",
            "_rels/.rels" to "<Relationships/>",
            "word/document.xml" to document,
            "word/styles.xml" to """<w:styles $w><w:style w:styleId="Heading1"><w:name w:val="heading 1"/></w:style></w:styles>""",
            "word/numbering.xml" to """<w:numbering $w><w:abstractNum w:abstractNumId="0"><w:lvl><w:numFmt w:val="bullet"/></w:lvl></w:abstractNum>
<w:num w:numId="1"><w:abstractNumId w:val="0"/></w:num></w:numbering>""",
            "word/_rels/document.xml.rels" to """<Relationships><Relationship Id="rId1" Type="image" Target="media/image1.jpg"/>
<Relationship Id="rId2" Type="hyperlink" Target="http://127.0.0.1/" TargetMode="External"/></Relationships>""",
            "word/media/image1.jpg" to jpeg,
            "docProps/core.xml" to """<cp:coreProperties xmlns:cp="cp" xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>文档</dc:title><dc:creator>作者</dc:creator></cp:coreProperties>""",
        )
    }

    /** GBK text with a preamble and two chapter headings. */
    fun txt(file: File): File {
        // The preamble is separated by a blank line, and each "第…章" line opens a chapter whose
        // body follows it.
        file.writeBytes("作者的话\n\n第一章 开端\n山中岁月\n\n第二章 结局\n海上风云\n".toByteArray(charset("GBK")))
        return file
    }
}
