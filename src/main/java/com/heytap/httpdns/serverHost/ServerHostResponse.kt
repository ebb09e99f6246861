package com.heytap.httpdns.serverHost

/** The server's answer: success (2xx), its message and the body. */
class ServerHostResponse(val isSuccess: Boolean, val message: String?, val body: String?)
