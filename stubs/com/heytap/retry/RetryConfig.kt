// Stand-in for the outside retry settings of one product: the named values (such as "retryCount") its
// cloud config (RetryConfigService: rows of name in data1, value in data2) gives.
package com.heytap.retry

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.annotations.DataColumn
import com.heytap.nearx.cloudconfig.observable.Observable
import java.util.concurrent.ConcurrentHashMap

class RetryConfig(val productId: String) {
    private val values = ConcurrentHashMap<String, String>()

    fun attach(cloudConfig: CloudConfig) {
        cloudConfig.create(RetryConfigService::class.java).load().subscribeNext { rows ->
            rows.forEach { values[it.name] = it.value }
        }
    }

    /** The setting's value, null until the config gives it. */
    fun get(name: String): String? = values[name]
}

interface RetryConfigService {
    fun load(): Observable<List<Setting>>

    class Setting {
        @DataColumn(index = 1)
        var name: String = ""

        @DataColumn(index = 2)
        var value: String = ""
    }
}
