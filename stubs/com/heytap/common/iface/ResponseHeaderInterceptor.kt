// Stand-in for the outside response header hook.
package com.heytap.common.iface

interface ResponseHeaderInterceptor {
    fun handleResponseHeader(url: String, headerGet: (String) -> String?)
}
