/*
 * Carries one allnet connection's outcome to AllnetDnsClient.report, which reads all three fields.
 */
package com.heytap.httpdns

/** The outcome of a connection to an allnet-resolved IP. */
class AllnetResult {
    var dnsFailed = false
    var success = false
    var errorMsg = ""
}
