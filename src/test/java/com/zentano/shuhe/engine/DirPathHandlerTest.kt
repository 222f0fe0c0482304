package com.zentano.shuhe.engine

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirPathHandlerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun servesTheSuffixPathEvenUnderAFolderNamedBook() {
        val root = tmp.newFolder("res")
        File(root, "book").mkdirs()
        File(root, "book/p.png").writeBytes(byteArrayOf(1, 2))
        val handler = DirPathHandler(root)
        // WebViewAssetLoader hands over the path after "/book/": an EPUB folder "book/" stays in it.
        val served = handler.handle("book/p.png")!!
        assertEquals("image/png", served.mimeType)
        assertEquals(2, served.data.readBytes().size)
        tmp.newFile("secret.txt")
        assertNull(handler.handle("../secret.txt"))
    }
}
