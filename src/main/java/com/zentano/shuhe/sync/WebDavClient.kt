package com.zentano.shuhe.sync

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * WebDAV 客户端：路径相对 baseUrl，逐段百分号编码；非 2xx 状态抛出 WebDavException。
 */
class WebDavClient(private val config: WebDavConfig) {
    private val transport = HttpTransport()
    private val authorization = "Basic " + Base64.encodeToString(
        "${config.username}:${config.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP,
    )
    private val basePath = runCatching { URI(config.baseUrl.trim()).path }.getOrNull().orEmpty().trim('/')

    // 服务器对目录索引回答 404/405 后，本客户端不再询问。
    private var indexSupported = true

    internal fun metrics(): HttpTransport.Metrics = transport.metrics()

    /** 列出集合的直接子项（PROPFIND Depth: 1），不含集合本身。 */
    internal fun list(path: String): DavListing {
        val response = request("PROPFIND", url(path, true), mapOf("Depth" to "1"), PROPFIND_BODY)
        val body = response.use { check(it); it.readAll() }
        val self = path.trim('/')
        var quota: Long? = null
        val entries = responses(body).mapNotNull { (href, props) ->
            val entryPath = relative(href)
            if (entryPath == self) {
                quota = props["quota-available-bytes"]?.toLongOrNull()
                return@mapNotNull null
            }
            DavEntry(
                entryPath,
                props.containsKey("collection") || href.endsWith("/"),
                props["getcontentlength"]?.toLongOrNull() ?: 0L,
                props["getlastmodified"]?.let { modified ->
                    runCatching {
                        ZonedDateTime.parse(modified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                    }.getOrNull()
                } ?: 0L,
            )
        }
        return DavListing(entries, quota, body.size)
    }

    /** GET 的正文流；关闭它即关闭连接。 */
    fun open(path: String): InputStream {
        val response = request("GET", url(path, false), emptyMap(), null)
        check(response)
        return object : FilterInputStream(response.body) {
            override fun close() = response.close()
        }
    }

    /** GET 全部正文；404 时返回 null。 */
    fun getBytes(path: String): ByteArray? =
        request("GET", url(path, false), emptyMap(), null).use { response ->
            if (response.status == 404) return null
            check(response)
            response.readAll()
        }

    fun putBytes(path: String, bytes: ByteArray, ifNoneMatch: String? = null) {
        request("PUT", url(path, false), conditional(ifNoneMatch), bytes).use(::check)
    }

    /** 以精确的 Content-Length 流式上传文件，内容哈希在读完时校验。 */
    fun putFile(path: String, file: File, sha256: String, ifNoneMatch: String? = null) {
        val length = file.length()
        transport.execute(
            "PUT", url(path, false), headers(conditional(ifNoneMatch)),
            bodyOpener = { HashVerifyingInputStream(sha256, FileInputStream(file)) },
            bodyLength = length,
        ).use(::check)
    }

    /** 逐级 MKCOL 创建目录；405 表示已存在。 */
    fun ensureDir(path: String) {
        val segments = path.split('/').filter { it.isNotEmpty() }
        for (depth in 1..segments.size) {
            request("MKCOL", url(segments.take(depth).joinToString("/"), true), emptyMap(), null).use { response ->
                if (response.status != 405) check(response)
            }
        }
    }

    /** 检查连接（PROPFIND Depth: 0）；返回可用空间字节数，未知时返回 -1。 */
    fun testConnection(): Long {
        val response = request("PROPFIND", url("", true), mapOf("Depth" to "0"), PROPFIND_BODY)
        val body = response.use { check(it); it.readAll() }
        return responses(body).firstNotNullOfOrNull { it.second["quota-available-bytes"]?.toLongOrNull() } ?: -1L
    }

    internal fun supportsIndex(): Boolean = indexSupported

    /** 非标准目录索引：POST JSON 到 baseUrl。 */
    internal fun queryIndex(request: JSONObject): JSONObject {
        val response = request(
            "POST", url("", true), mapOf("Content-Type" to "application/json"),
            request.toString().toByteArray(Charsets.UTF_8),
        )
        val body = response.use {
            if (it.status == 404 || it.status == 405) indexSupported = false
            check(it)
            it.readAll()
        }
        return JSONObject(String(body, Charsets.UTF_8))
    }

    private fun conditional(ifNoneMatch: String?): Map<String, String> =
        if (ifNoneMatch == null) emptyMap() else mapOf("If-None-Match" to ifNoneMatch)

    private fun headers(extra: Map<String, String>) = mapOf("Authorization" to authorization) + extra

    private fun request(method: String, url: String, extra: Map<String, String>, body: ByteArray?) =
        transport.execute(method, url, headers(extra), body)

    private fun check(response: HttpTransport.Response) {
        if (response.status in 200..299) return
        response.close()
        throw WebDavException(response.status, HttpStatus.describe(response.status))
    }

    private fun url(path: String, collection: Boolean): String {
        val encoded = path.split('/').filter { it.isNotEmpty() }.joinToString("/") {
            URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }
        val base = config.baseUrl.trim().trimEnd('/')
        return base + "/" + encoded + if (collection && encoded.isNotEmpty()) "/" else ""
    }

    // href 是服务器上的绝对路径（或完整 URL），去掉 baseUrl 的路径前缀后即为相对路径。
    private fun relative(href: String): String {
        val decoded = runCatching { URI(href.trim()).path }.getOrNull() ?: href
        val trimmed = decoded.trim('/')
        return if (basePath.isEmpty() || trimmed == basePath) trimmed.removePrefix(basePath) else trimmed.removePrefix("$basePath/")
    }

    // 按命名空间解析 multistatus：每个 response 给出 href 与 200 propstat 中的属性。
    private fun responses(body: ByteArray): List<Pair<String, Map<String, String>>> {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(body))
        val responses = document.getElementsByTagNameNS(DAV, "response")
        return (0 until responses.length).mapNotNull { index ->
            val response = responses.item(index) as Element
            val href = response.getElementsByTagNameNS(DAV, "href").item(0)?.textContent ?: return@mapNotNull null
            val props = linkedMapOf<String, String>()
            val propstats = response.getElementsByTagNameNS(DAV, "propstat")
            for (i in 0 until propstats.length) {
                val propstat = propstats.item(i) as Element
                val status = propstat.getElementsByTagNameNS(DAV, "status").item(0)?.textContent.orEmpty()
                if (status.split(' ').getOrNull(1)?.startsWith("2") != true) continue
                val all = propstat.getElementsByTagNameNS("*", "*")
                for (j in 0 until all.length) {
                    val element = all.item(j) as Element
                    if (element.namespaceURI == DAV) props[element.localName] = element.textContent.trim()
                }
            }
            href to props
        }
    }

    private companion object {
        const val DAV = "DAV:"
        val PROPFIND_BODY = (
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop>" +
                "<D:resourcetype/><D:getcontentlength/><D:getlastmodified/><D:quota-available-bytes/>" +
                "</D:prop></D:propfind>"
            ).toByteArray(Charsets.UTF_8)
    }
}
