// Stand-in for the outside common library's request service: sends one request of the HTTP client API.
package com.heytap.common.iinterface

import com.heytap.net.api.Request
import com.heytap.net.api.Response

interface IRequestHandler {
    fun doRequest(request: Request): Response
}
