// Stand-in for the outside HTTP SDK's request service: sends each request through the HTTP client API's OkHttp client.
package com.heytap.nearx.tap

import com.heytap.common.iinterface.IRequestHandler
import com.heytap.net.api.HttpClient
import com.heytap.net.api.Request
import com.heytap.net.api.Response

class TapRequestHandler : IRequestHandler {
    override fun doRequest(request: Request): Response = HttpClient.DEFAULT.execute(request)
}
