// Stand-in for the outside time helper.
package com.heytap.common.util

object TimeUtil {
    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()
}
