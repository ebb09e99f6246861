/*
 * Walks the inner white list once per run, preloading each host in list order. A missing
 * dnsUnionLogic, config or list makes the run do nothing.
 */
package com.heytap.okhttp.extension

import com.heytap.httpdns.HttpDnsManager

/**
 * Runs on the dispatcher once the HttpDnsManager is built: fetches the IPs of the inner white
 * list's hosts, so that their first requests find them cached.
 */
internal class HttpDnsInitTask(private val httpDnsManager: HttpDnsManager) : Runnable {

    override fun run() {
        httpDnsManager.dnsUnionLogic?.config?.innerWhiteList?.forEach {
            httpDnsManager.preloadHost(it)
        }
    }
}
