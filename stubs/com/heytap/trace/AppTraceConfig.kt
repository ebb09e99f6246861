// Stand-in for the outside trace library's settings: whether request tracing is on and its config code.
package com.heytap.trace

class AppTraceConfig @JvmOverloads constructor(
    private val enable: Boolean = false,
    private val traceConfigCode: String = ""
) {
    fun isEnabled(): Boolean = enable

    fun configCode(): String = traceConfigCode
}
