package com.heytap.httpdns.serverHost

/** The server's answer: success (2xx), the HTTP code, its message and the body. */
class ServerHostResponse(val isSuccess: Boolean, val code: Int, val message: String?, val body: String?)
