// Stand-in for the outside HTTP client API: a request, its response and a client that sends it;
// the default client hands on to OkHttp.
package com.heytap.net.api

import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

class Request @JvmOverloads constructor(
    val url: String,
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null
)

class Response(val code: Int, val body: ByteArray?) {
    val isSuccessful: Boolean get() = code in 200..299
}

interface HttpClient {
    fun execute(request: Request): Response

    companion object {
        /** Sends through OkHttp. */
        val DEFAULT: HttpClient = object : HttpClient {
            private val client = OkHttpClient()

            override fun execute(request: Request): Response {
                val call = okhttp3.Request.Builder()
                    .url(request.url)
                    .headers(request.headers.toHeaders())
                    .method(request.method, request.body?.toRequestBody())
                    .build()
                return client.newCall(call).execute().use {
                    Response(it.code, it.body?.bytes())
                }
            }
        }
    }
}
