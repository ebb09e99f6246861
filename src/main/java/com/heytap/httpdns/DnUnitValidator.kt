/*
 * Single shared check that a parsed DNS reply holds a domain unit entity and a non-empty IP list;
 * a null reply or either part missing yields false.
 */
package com.heytap.httpdns

import com.heytap.httpdns.domainUnit.DomainUnitEntity
import okhttp3.httpdns.IpInfo

internal class DnUnitValidator private constructor() :
    Function1<Pair<DomainUnitEntity?, List<IpInfo>?>?, Boolean> {
    override fun invoke(result: Pair<DomainUnitEntity?, List<IpInfo>?>?): Boolean {
        return result?.first?.let {
            !result.second.isNullOrEmpty()
        } ?: false
    }

    companion object {
        val instance = DnUnitValidator()
    }
}
