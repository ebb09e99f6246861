// Stand-in for the outside request header hook; implementors override either method.
package com.heytap.common.iface

interface RequestHeaderHandle {
    fun handleRequestHeader(url: String): Map<String, String> = requestHeaders(url)

    fun requestHeaders(url: String): Map<String, String> = handleRequestHeader(url)
}
