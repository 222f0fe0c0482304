/*
 * Sends HTTP/1.1 requests over a plain or TLS socket, with one connection per request, and counts
 * requests, bytes sent and bytes received. execute calls executeOnce once per redirect hop.
 * executeOnce opens the connection through openSocket and writes the request through counting
 * wrappers. It then parses the status line and headers with readLine and wraps the rest of the
 * socket in a stream framed by chunked encoding, by Content-Length, or by the connection closing.
 * The returned Response owns the socket, so the caller must close it.
 */
package com.zentano.shuhe.sync

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** 基于 Socket 的简易 HTTP/1.1 客户端，并统计请求数与收发字节数。 */
class HttpTransport(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000,
) {
    /**
     * These counters live for the whole instance and are atomic, so concurrent calls can share
     * them. A request is counted once per hop, before connecting, so failed connections are
     * counted too.
     */
    private val requestCount = AtomicLong()
    private val sentCount = AtomicLong()
    private val receivedCount = AtomicLong()

    /**
     * Each counter is read on its own, not as one snapshot.
     */
    fun metrics(): Metrics = Metrics(requestCount.get(), sentCount.get(), receivedCount.get())

    fun execute(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        bodyOpener: (() -> InputStream)? = null,
        bodyLength: Long? = null,
        readTimeoutOverride: Int? = null,
        followRedirects: Boolean = true,
    ): Response {
        var current = url
        // This runs at most MAX_REDIRECTS + 1 = 6 times. On the sixth pass redirectIndex is 5, so
        // that response is returned even when it is a redirect.
        repeat(MAX_REDIRECTS + 1) { redirectIndex ->
            val response = executeOnce(method, current, headers, body, bodyOpener, bodyLength, readTimeoutOverride)
            val location = response.headers["location"]
            // A 302 without a Location header, or any response when followRedirects is false, is
            // returned unchanged.
            if (!followRedirects || response.status !in REDIRECT_CODES || location == null || redirectIndex >= MAX_REDIRECTS) {
                return response
            }
            // The Location is resolved against the current hop, not against the original url.
            val nextUrl = resolveLocation(current, location)
            val hasBasic = headers.any {
                it.key.equals("Authorization", ignoreCase = true) &&
                    it.value.startsWith("Basic ", ignoreCase = true)
            }
            // Basic 凭据不随重定向发往其他源
            if (hasBasic && !sameOrigin(url, nextUrl)) {
                // The origin check compares the target with the original url. A cross-origin
                // target ends the call with the redirect status and the target URL.
                response.close()
                throw WebDavException(response.status, nextUrl)
            }
            current = nextUrl
            // The body of the previous hop is dropped unread because its connection is closed.
            response.close()
        }
        error("")
    }

    private fun executeOnce(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        bodyOpener: (() -> InputStream)?,
        bodyLength: Long?,
        readTimeoutOverride: Int?,
    ): Response {
        // A URL that fails to parse is reported with status 0, like every failure that happens
        // before a status line is read.
        val uri = runCatching { URI(url) }.getOrNull()
            ?: throw WebDavException(0, "服务器地址不合法：$url")
        val secure = uri.scheme.equals("https", ignoreCase = true)
        val host = uri.host ?: throw WebDavException(0, "服务器地址里没有主机名：$url")
        val port = if (uri.port > 0) uri.port else if (secure) 443 else 80
        val path = buildString {
            append(uri.rawPath ?: "").ifEmpty { append('/') }
            uri.rawQuery?.let { append('?').append(it) }
        }
        var socket: Socket? = null
        try {
            requestCount.incrementAndGet()
            socket = openSocket(host, port, secure)
            // The override applies only to this call. It replaces the handshake timeout set in
            // openSocket.
            socket.soTimeout = readTimeoutOverride ?: readTimeoutMs
            // The counters sit beneath the buffers, so they count bytes as they are handed to the
            // socket, including the request head.
            val output = BufferedOutputStream(CountedOutput(socket.getOutputStream()))
            val input = BufferedInputStream(CountedInput(socket.getInputStream()))
            val head = buildString {
                append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                val defaultPort = if (secure) 443 else 80
                append("Host: ").append(host).append(if (port == defaultPort) "" else ":$port").append("\r\n")
                // Because the server closes the connection, a response with no framing can be read
                // until end of stream.
                append("Connection: close\r\n")
                headers.forEach { (name, value) -> append(name).append(": ").append(value).append("\r\n") }
                if (body != null || bodyOpener != null) {
                    // bodyLength takes precedence over body.size. A 10-byte body with no
                    // bodyLength declares 10.
                    append("Content-Length: ").append(bodyLength ?: body?.size ?: 0).append("\r\n")
                }
                append("\r\n")
            }
            output.write(head.toByteArray(Charsets.ISO_8859_1))
            body?.let { output.write(it) }
            bodyOpener?.let { opener ->
                var remaining = requireNotNull(bodyLength) { "" }
                require(remaining >= 0) { "请求体长度不能为负" }
                opener().use { source ->
                    val buffer = ByteArray(32 * 1024)
                    while (remaining > 0) {
                        // Each read is capped at the smaller of 32 KiB and the bytes remaining.
                        // With 40000 remaining, the reads ask for 32768 bytes and then 7232.
                        val read = source.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read < 0) throw EOFException("上传文件短于声明的 Content-Length")
                        output.write(buffer, 0, read)
                        remaining -= read
                    }
                    // After exactly the declared number of bytes, one extra read shows whether the
                    // source was longer.
                    if (source.read() >= 0) throw IOException("上传文件长于声明的 Content-Length")
                }
            }
            // Flushing pushes the buffered head and body onto the socket before the response is
            // read.
            output.flush()

            val status = readLine(input)?.let(::parseStatus) ?: throw WebDavException(0, "服务器没有返回任何内容")
            val responseHeaders = LinkedHashMap<String, String>()
            while (true) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) {
                    // Names are lowercased, so lookups use keys such as "location". When a header
                    // repeats, the first value is kept. Lines with no colon, or with a colon in
                    // the first position, are ignored.
                    responseHeaders.putIfAbsent(
                        line.substring(0, colon).trim().lowercase(Locale.ROOT),
                        line.substring(colon + 1).trim(),
                    )
                }
            }
            // These responses have no body whatever their headers say.
            val responseHasNoBody = method == "HEAD" || status == 204 || status == 304 || status in 100..199
            val responseBody = when {
                responseHasNoBody -> EmptyStream
                // Chunked framing is checked before Content-Length, so it wins when both are
                // present.
                responseHeaders["transfer-encoding"]?.contains("chunked", true) == true -> ChunkedInputStream(input)
                // A missing or non-numeric Content-Length falls through to reading until the
                // connection closes.
                responseHeaders["content-length"]?.trim()?.toLongOrNull() != null ->
                    LimitedInputStream(input, responseHeaders["content-length"]!!.trim().toLong())
                else -> input
            }
            // From here the socket belongs to the Response and is closed only by Response.close.
            return Response(status, responseHeaders, socket, responseBody)
        } catch (error: Throwable) {
            // The socket is closed on any failure. A WebDavException is rethrown as it is, and
            // anything else is wrapped with status 0.
            socket?.runCatching { close() }
            if (error is WebDavException) throw error
            throw WebDavException(0, error.message ?: error.javaClass.simpleName, error)
        }
    }

    private fun openSocket(host: String, port: Int, https: Boolean): Socket {
        if (!https) {
            // A failed connect closes the socket before the error is rethrown.
            val plain = Socket()
            try {
                plain.connect(InetSocketAddress(host, port), connectTimeoutMs)
                return plain
            } catch (error: Throwable) {
                plain.close()
                throw error
            }
        }
        // SSLContext/TrustManager 使用系统默认值，不接受用户自定义信任库、自定义 CA 或证书指纹绕过。
        val tcp = Socket()
        var secure: SSLSocket? = null
        try {
            tcp.connect(InetSocketAddress(host, port), connectTimeoutMs)
            tcp.soTimeout = connectTimeoutMs
            // The TLS socket is layered on the connected TCP socket with autoClose set to true, so
            // closing it also closes tcp.
            secure = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(tcp, host, port, true) as SSLSocket
            secure.soTimeout = connectTimeoutMs
            val parameters = secure.sslParameters
            // Setting the "HTTPS" algorithm makes the handshake check the certificate against the
            // host name.
            parameters.endpointIdentificationAlgorithm = "HTTPS"
            secure.sslParameters = parameters
            secure.startHandshake()
            return secure
        } catch (error: Throwable) {
            // Both sockets are closed because the failure may happen before or after the TLS
            // socket exists.
            secure?.runCatching { close() }
            tcp.runCatching { close() }
            throw error
        }
    }

    private fun parseStatus(line: String): Int {
        // "HTTP/1.1 200 OK" splits into three parts, and the status code is taken from index 1.
        val parts = line.split(' ')
        if (parts.size < 2) throw WebDavException(0, line)
        return parts[1].toIntOrNull()
            ?: throw WebDavException(0, "无法解析状态码：$line")
    }

    private fun resolveLocation(base: String, location: String): String =
        runCatching { URI(base).resolve(location).toString() }.getOrDefault(location)

    private fun sameOrigin(original: String, redirected: String): Boolean = runCatching {
        val source = URI(original)
        val target = URI(redirected)
        source.scheme.equals(target.scheme, true) &&
            source.host != null && source.host.equals(target.host, true) &&
            portOf(source) == portOf(target)
    }.getOrDefault(false)

    private fun portOf(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        uri.scheme.equals("https", true) -> 443
        else -> 80
    }

    // HTTP/1.1 状态行和普通响应头按 ISO-8859-1 逐字节解析。
    private fun readLine(input: InputStream): String? {
        // null is returned only when the stream ends before any byte. A final line without a
        // newline is still returned.
        val text = StringBuilder()
        while (true) {
            val code = input.read()
            if (code < 0) return if (text.isEmpty()) null else text.toString()
            if (code == '\n'.code) return text.toString().trimEnd('\r')
            // Each byte maps directly to one char.
            text.append(code.toChar())
        }
    }

    private inner class CountedInput(input: InputStream) : FilterInputStream(input) {
        /**
         * Only successful reads are counted. End of stream (-1) adds nothing.
         */
        override fun read(): Int = super.read().also { if (it >= 0) receivedCount.incrementAndGet() }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            super.read(buffer, offset, length).also { if (it > 0) receivedCount.addAndGet(it.toLong()) }
    }

    private inner class CountedOutput(out: OutputStream) : FilterOutputStream(out) {
        override fun write(value: Int) {
            // The whole array is passed on in one call instead of FilterOutputStream's
            // byte-by-byte default. The count is added only after the write returns.
            out.write(value)
            sentCount.incrementAndGet()
        }

        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            out.write(buffer, offset, length)
            sentCount.addAndGet(length.toLong())
        }
    }

    private class LimitedInputStream(
        private val source: InputStream,
        private var remaining: Long,
    ) : FilterInputStream(source) {
        /**
         * Reads never ask for more than the declared length, so bytes after the body stay unread.
         * Hitting end of stream early throws instead of returning -1, so a truncated body shows up
         * as an error.
         */
        override fun read(): Int {
            if (remaining <= 0) return -1
            val value = source.read()
            if (value < 0) throw EOFException("响应正文提前结束")
            if (value >= 0) remaining--
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val left = remaining
            if (left <= 0) return -1
            return source.read(buffer, offset, minOf(length.toLong(), left).toInt()).also { count ->
                if (count < 0) throw EOFException("响应正文提前结束")
                if (count > 0) remaining -= count.toLong()
            }
        }

        /**
         * available never reports more than the bytes left in the body.
         */
        override fun available(): Int = minOf(source.available().toLong(), remaining).toInt()
    }

    private class ChunkedInputStream(private val source: InputStream) : InputStream() {
        /**
         * remaining counts the unread bytes of the current chunk. done is set once the zero-size
         * chunk has been seen. firstChunk marks that no data separator precedes the first size
         * line.
         */
        private var remaining = 0L
        private var done = false
        private var firstChunk = true

        override fun read(): Int {
            // A new one-byte array is allocated for every single-byte read.
            val single = ByteArray(1)
            return if (read(single, 0, 1) <= 0) -1 else single[0].toInt() and 0xff
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // advance returns true only when a chunk has a positive size, so this loop runs at
            // most once per call.
            while (remaining == 0L) if (!advance()) return -1
            // The read is capped at the rest of the chunk, so the CRLF and size line that follow
            // are left for advance.
            return source.read(buffer, offset, minOf(length.toLong(), remaining).toInt()).also { count ->
                if (count < 0) throw EOFException("chunk 正文提前结束")
                remaining -= count.toLong()
            }
        }

        private fun advance(): Boolean {
            if (done) return false
            // The CRLF after a chunk's data reads as an empty line, and anything else there is
            // rejected.
            if (!firstChunk && readAsciiLine(source).isNotEmpty()) throw EOFException("chunk 分隔符不完整")
            firstChunk = false
            // The size is hexadecimal and any extension after ';' is dropped. For example,
            // "1a;x=y" gives 26.
            val size = readAsciiLine(source).substringBefore(';').trim().toLongOrNull(16)
                ?: throw IOException("")
            if (size < 0) throw IOException("")
            if (size == 0L) {
                done = true
                // 跳过尾部字段直到空行
                while (readAsciiLine(source).isNotEmpty()) Unit
                return false
            }
            remaining = size
            return true
        }

        /**
         * Unlike readLine, this throws on end of stream even partway through a line.
         */
        private fun readAsciiLine(input: InputStream): String {
            val text = StringBuilder()
            while (true) {
                val code = input.read()
                if (code < 0) throw EOFException("")
                if (code == '\n'.code) return text.toString().trimEnd('\r')
                text.append(code.toChar())
            }
        }
    }

    private object EmptyStream : InputStream() {
        /**
         * Always reports end of stream.
         */
        override fun read(): Int = -1

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int = -1
    }

    /**
     * A point-in-time copy of the three counters.
     */
    data class Metrics(
        val requests: Long,
        val sentBytes: Long,
        val receivedBytes: Long,
    )

    /**
     * The status, the lowercased headers and the framed body of one response. It holds the open
     * socket until close is called.
     */
    class Response(
        val status: Int,
        val headers: Map<String, String>,
        private val socket: Socket,
        val body: InputStream,
    ) : Closeable {
        /**
         * The whole body is buffered in memory, and the body stream is closed afterwards.
         */
        fun readAll(): ByteArray = body.use { source ->
            ByteArrayOutputStream().also { source.copyTo(it) }.toByteArray()
        }

        /** 读取全部正文，超过 maxBytes 时抛出 ResponseTooLargeException。 */
        fun readAtMost(maxBytes: Int): ByteArray = body.use { source ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var total = 0
            while (true) {
                val count = source.read(buffer)
                if (count < 0) break
                // The limit is checked before the bytes are kept. With maxBytes 10000, the first
                // read of 8192 passes and the second brings the total to 16384, which throws.
                if (total + count > maxBytes) throw ResponseTooLargeException()
                output.write(buffer, 0, count)
                total += count
            }
            output.toByteArray()
        }

        override fun close() {
            // Each close runs inside its own runCatching, so the socket is closed even if closing
            // the body fails.
            runCatching { body.close() }
            runCatching { socket.close() }
        }
    }

    /**
     * As an IOException, it passes through the same handlers as other I/O failures.
     */
    class ResponseTooLargeException : IOException("响应超过大小限制")

    private companion object {
        const val MAX_REDIRECTS = 5
        /**
         * For every code here, including 303, the next hop repeats the original method and body.
         */
        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    }
}
