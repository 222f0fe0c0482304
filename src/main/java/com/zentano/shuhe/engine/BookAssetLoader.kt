package com.zentano.shuhe.engine

import androidx.webkit.WebViewAssetLoader
import java.io.File

/**
 * Bridge between the on-device book directory and WebView. Under the
 * `appassets.androidplatform.net` origin, a request to `/book/<relPath>` is resolved from [root].
 */
class BookAssetLoader(root: File) {
    /**
     * No domain is set, so the loader's default appassets.androidplatform.net applies. DOMAIN and
     * ORIGIN must keep matching it.
     */
    val assetLoader: WebViewAssetLoader =
        WebViewAssetLoader.Builder()
            .addPathHandler(PATH_PREFIX, DirPathHandler(root))
            .build()

    companion object {
        const val DOMAIN = "appassets.androidplatform.net"
        const val PATH_PREFIX = "/book/"
        const val ORIGIN = "https://appassets.androidplatform.net/book/"
    }
}
