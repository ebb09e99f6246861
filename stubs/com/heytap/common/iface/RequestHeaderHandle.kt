// Stand-in for the outside request header hook: the headers to add to a request for this URL.
package com.heytap.common.iface

interface RequestHeaderHandle {
    fun handleRequestHeader(url: String): Map<String, String>
}
