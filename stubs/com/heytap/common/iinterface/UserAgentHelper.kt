// Stand-in for the outside common library's User-Agent holder: the User-Agent each HeyCenter's requests send.
package com.heytap.common.iinterface

import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.WeakHashMap

object UserAgentHelper {
    private val agents = WeakHashMap<HeyCenter, String>()

    @JvmStatic
    fun setUserAgent(center: HeyCenter, userAgent: String) = synchronized(agents) { agents[center] = userAgent }

    @JvmStatic
    fun userAgent(center: HeyCenter): String? = synchronized(agents) { agents[center] }
}
