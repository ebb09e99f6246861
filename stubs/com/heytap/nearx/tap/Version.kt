// Stand-in for the outside HTTP SDK's version: the User-Agent it sends, named after the okhttp3 it runs on.
package com.heytap.nearx.tap

import okhttp3.OkHttp

object Version {
    @JvmStatic
    fun userAgent(): String = "okhttp/${OkHttp.VERSION}"
}
