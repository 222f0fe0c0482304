package com.zentano.shuhe.sync

import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Debian's apache2 with mod_dav/mod_dav_fs on 127.0.0.1 (package apache2), started as a plain process from
 * src/test/resources/webdav/httpd.conf with its own ServerRoot, PidFile and logs in a temp dir, a free port and a
 * basic-auth user written here. The WebDAV root is [url].
 */
class ApacheDav(val user: String = "reader", val password: String = "secret 密码") : Closeable {
    val dir: File = Files.createTempDirectory("shuhe-dav").toFile()
    val port = ServerSocket(0).use { it.localPort }
    val url get() = "http://127.0.0.1:$port/dav"
    private val process: Process

    init {
        File(dir, "htdocs/dav").mkdirs()
        File(dir, "lock").mkdirs()
        val digest = MessageDigest.getInstance("SHA-1").digest(password.toByteArray(Charsets.UTF_8))
        File(dir, "htpasswd").writeText("$user:{SHA}${Base64.getEncoder().encodeToString(digest)}\n")
        val conf = File(dir, "httpd.conf")
        conf.writeText(
            javaClass.getResource("/webdav/httpd.conf")!!.readText()
                .replace("@DIR@", dir.path).replace("@PORT@", port.toString()),
        )
        // Started as root, apache's workers run as www-data and must reach these folders.
        dir.walk().forEach { it.setReadable(true, false); it.setWritable(true, false); it.setExecutable(true, false) }
        process = ProcessBuilder("/usr/sbin/apache2", "-f", conf.path, "-DFOREGROUND")
            .redirectErrorStream(true).redirectOutput(File(dir, "console.log")).start()
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            val up = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess
            if (up) break
            check(process.isAlive && System.currentTimeMillis() < deadline) {
                "apache2 did not start: " + File(dir, "console.log").readText() +
                    File(dir, "error.log").takeIf { it.exists() }?.readText().orEmpty()
            }
            Thread.sleep(50)
        }
    }

    fun file(path: String) = File(dir, "htdocs/dav/$path")

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
        dir.deleteRecursively()
    }
}
