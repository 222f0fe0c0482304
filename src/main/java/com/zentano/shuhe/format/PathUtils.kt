package com.zentano.shuhe.format

import java.io.File
import java.net.URLDecoder
import kotlin.collections.ArrayDeque

/**
 * OPF/NCX 内部路径的解析工具：相对路径归一、去 fragment、防 zip path traversal。
 */
object PathUtils {

    /** 去掉 href 中的 query 与 fragment，并做 URL 解码。 */
    fun stripSuffix(href: String): String {
        val noFragment = href.substringBefore('#').substringBefore('?')
        return decode(noFragment)
    }

    fun fragment(href: String): String? {
        val idx = href.indexOf('#')
        return if (idx < 0) null else href.substring(idx + 1).takeIf { it.isNotEmpty() }?.let { decode(it) }
    }

    fun decode(value: String): String = try {
        URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8.name())
    } catch (e: Exception) {
        value
    }

    /**
     * 把 (baseDir, href) 解析为以 / 分隔的相对路径。
     *  - 绝对路径（以 / 开头）按 zip 根对待，忽略 baseDir；
     *  - 解析 . 与 ..；越过根目录的 .. 直接忽略；
     *  - 不会带上前导 "./"；href 先经 stripSuffix 去掉 query 与 fragment。
     */
    fun resolve(baseDir: String, href: String): String {
        val rawHref = stripSuffix(href).replace('\\', '/')
        val (root, rawPath) = if (rawHref.startsWith("/")) "" to rawHref else baseDir to rawHref
        val parts = ArrayDeque<String>()
        for (segment in root.split('/')) {
            if (segment.isNotEmpty()) parts.addLast(segment)
        }
        for (segment in rawPath.trimStart('/').split('/')) {
            when (segment) {
                "", "." -> continue
                ".." -> {
                    if (parts.isNotEmpty()) parts.removeLast()
                }
                else -> parts.addLast(segment)
            }
        }
        return parts.joinToString("/")
    }

    /** 取 baseDir of "OEBPS/content.opf" → "OEBPS"；无前导时回 "". */
    fun parentDir(path: String): String {
        val slash = path.lastIndexOf('/')
        return if (slash <= 0) "" else path.substring(0, slash)
    }

    /** 按规范化路径判断 child 是否就是 root 或位于 root 之下；出错时视为不在内。 */
    fun isInside(root: File, child: File): Boolean {
        return try {
            val rootCanonical = root.canonicalPath
            val childCanonical = child.canonicalPath
            childCanonical == rootCanonical || childCanonical.startsWith(rootCanonical + File.separator)
        } catch (e: Exception) {
            false
        }
    }
}
