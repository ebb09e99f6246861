/*
 * Holds one domain_unit row as DnsDao reads and writes it.
 */
package com.heytap.httpdns.domainUnit

/** A host's unit set for an operator group; dnTimeout is when it stops being valid (0: never). */
class DomainUnitEntity(
    private val dnUnitSet: String?,
    val dnTimeout: Long,
    val domain: String,
    val operator: String,
    val adg: String
) {
    fun getDnUnitSet() = dnUnitSet
}
