/*
 * Adapts the IRequestHandler service to CloudConfig's HttpClient interface, so CloudConfig's
 * requests go through the same handler and its response comes back directly.
 */
package com.heytap.okhttp.extension

import com.heytap.common.iinterface.IRequestHandler
import com.heytap.net.api.HttpClient
import com.heytap.net.api.Request
import com.heytap.net.api.Response

internal class RequestForwarder (
    private val requestHandler: IRequestHandler
) : HttpClient {

    override fun execute(request: Request): Response =
        requestHandler.doRequest(request)
}
