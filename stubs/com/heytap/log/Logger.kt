// Stand-in for the outside logging library: the same logger under this package's name.
package com.heytap.log

typealias Logger = com.heytap.common.Logger
