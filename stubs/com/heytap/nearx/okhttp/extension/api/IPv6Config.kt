// Stand-in for the outside OkHttp extension's IPv6 settings: whether the IPv6 switcher runs and its config code.
package com.heytap.nearx.okhttp.extension.api

class IPv6Config @JvmOverloads constructor(
    val useIpv6Switcher: Boolean = false,
    val ipv6ConfigCode: String = ""
)
