/*
 * Reports whether HttpDnsManager's white list is ready; with isLocalHttpDns set, readiness alone
 * decides.
 */
package com.heytap.httpdns

internal class LocalDnsCheck(private val manager: HttpDnsManager) : () -> Boolean {

    private val isLocalHttpDns = true

    override fun invoke(): Boolean {
        return if (isLocalHttpDns || manager.whiteListManager.isLoaded()) {
            manager.whiteListManager.isReady()
        } else {
            false
        }
    }
}
