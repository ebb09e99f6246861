// Stand-in for the outside weighted pick: an IP is chosen with chance in proportion to its weight.
package com.heytap.common.util

import okhttp3.httpdns.IpInfo
import kotlin.random.Random

object WeightRandom {
    /** Null only for an empty list; with no positive weight every item is equally likely. */
    @JvmStatic
    fun select(items: List<IpInfo>): IpInfo? {
        if (items.isEmpty()) return null
        val total = items.sumOf { maxOf(it.getWeight(), 0) }
        if (total <= 0) return items[Random.nextInt(items.size)]
        var pick = Random.nextInt(total)
        return items.first { pick -= maxOf(it.getWeight(), 0); pick < 0 }
    }
}
