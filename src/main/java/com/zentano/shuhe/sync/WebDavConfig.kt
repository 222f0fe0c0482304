/*
 * Value type holding a WebDAV base URL and its login credentials.
 */
package com.zentano.shuhe.sync

data class WebDavConfig(val baseUrl: String, val username: String, val password: String)
