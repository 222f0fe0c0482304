/*
 * Maps an HTTP status, or 0 for no connection, to a readable Chinese message; 507 is matched
 * before the 500..599 range, so 503 gets the generic message with its code.
 */
package com.zentano.shuhe.sync

/**
 * WebDAV 同步错误信息汉化（连接失败、401、403、404、405/409/423/507 分别可读）。
 * 401 特别提示坚果云需应用密码而非登录密码。
 */
object HttpStatus {
    fun describe(code: Int): String = when (code) {
        0 -> "无法连接服务器，检查网络与服务器地址"
        401 -> "账号或密码错误。坚果云要在网页端生成「应用密码」，不能用登录密码"
        403 -> "账号没有权限访问该目录"
        404 -> "远端路径不存在"
        405 -> "服务器不支持该操作（可能不是 WebDAV 地址，注意地址要写到 /dav）"
        409 -> "父目录不存在"
        423 -> "远端文件被锁定"
        507 -> "云端空间不足"
        in 500..599 -> "服务器内部错误（$code）"
        else -> "HTTP $code"
    }
}
