// Stand-in for the outside trace library's cloud config service: rows of name (data1) and value (data2),
// such as "sampleRatio" (percent of requests traced).
package com.heytap.nearx.okhttp.trace

import com.heytap.nearx.cloudconfig.annotations.DataColumn
import com.heytap.nearx.cloudconfig.observable.Observable

interface TraceConfigService {
    fun load(): Observable<List<Setting>>

    class Setting {
        @DataColumn(index = 1)
        var name: String = ""

        @DataColumn(index = 2)
        var value: String = ""
    }
}
