// Stand-in for the outside HTTP client under its other name (see com.heytap.net.api.HttpClient).
package com.heytap.network.http

typealias HttpClient = com.heytap.net.api.HttpClient
