/*
 * Pure helpers that pick the sync source id and build its address. noteUrl trims whitespace and
 * trailing slashes before appending /dav, so " a/ " becomes "a/dav".
 */
package com.zentano.shuhe.sync

/** 内置同步源标识与同步地址的派生规则（纯函数）。 */
object DavSource {
    /** 内置「书合笔记」同步源的固定登录用户名。 */
    const val NOTE_USER = "shuhe"
    /** 设置里的内置 WebDAV 同步选项。 */
    const val NOTE = "note"
    /**
     * Settings value for a user-supplied WebDAV service, which initial returns whenever a custom
     * password exists.
     */
    const val CUSTOM = "custom"

    /** 「书合笔记」同步地址：服务器地址 + "/dav"。 */
    fun noteUrl(endpoint: String): String = endpoint.trim().trimEnd('/') + "/dav"

    /** 初始同步源：已自定义过则「自定义服务」，否则这台服务器的 WebDAV。 */
    fun initial(hasCustomPassword: Boolean): String = if (hasCustomPassword) CUSTOM else NOTE

    /** 账号或密码非空，或地址非空且不同于笔记地址，即为自定义服务（真实远端），否则是「书合笔记」自动同步。 */
    fun isCustomEndpoint(shownUrl: String, noteUrl: String?, account: String, password: String): Boolean =
        account.isNotBlank() || password.isNotBlank() ||
            (shownUrl.trim().isNotBlank() && shownUrl.trim() != noteUrl)
}
