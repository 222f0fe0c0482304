package com.zentano.shuhe.sync

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebDavClientTest {
    private val server = ApacheDav()

    @After fun stop() = server.close()

    @Test fun roundTrip() {
        val client = WebDavClient(WebDavConfig(server.url, server.user, server.password))
        assertEquals(-1L, client.testConnection())
        client.ensureDir("书 库/metadata")
        client.putBytes("书 库/metadata/a b.json", "{}".toByteArray(), "*")
        val e = runCatching { client.putBytes("书 库/metadata/a b.json", "{}".toByteArray(), "*") }.exceptionOrNull() as WebDavException
        assertEquals(412, e.status)
        val listing = client.list("书 库/metadata")
        assertEquals(listOf("书 库/metadata/a b.json"), listing.entries.map { it.path })
        assertArrayEquals("{}".toByteArray(), client.getBytes("书 库/metadata/a b.json"))
        assertNull(client.getBytes("书 库/metadata/none.json"))
        val bad = WebDavClient(WebDavConfig(server.url, server.user, "wrong"))
        assertEquals(401, (runCatching { bad.testConnection() }.exceptionOrNull() as WebDavException).status)
    }
}
