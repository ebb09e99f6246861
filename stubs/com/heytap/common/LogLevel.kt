// Stand-in for the outside logging library: the log levels, most verbose first.
package com.heytap.common

enum class LogLevel {
    LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_NONE
}
