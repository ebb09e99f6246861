// Stand-in for the outside IPv6 switcher's cloud config service: rows of host (data1) and the address
// family it prefers (data2: "ipv6", "ipv4" or "ipv4_only").
package com.heytap.ipswitcher.config

import com.heytap.nearx.cloudconfig.annotations.DataColumn
import com.heytap.nearx.cloudconfig.observable.Observable

interface IPv6ConfigService {
    fun load(): Observable<List<HostStrategy>>

    class HostStrategy {
        @DataColumn(index = 1)
        var host: String = ""

        @DataColumn(index = 2)
        var strategy: String = ""
    }
}
