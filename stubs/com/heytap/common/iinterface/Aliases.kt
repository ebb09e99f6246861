// Stand-in for the outside common library's older interface names: each is the same type as its newer name.
package com.heytap.common.iinterface

typealias IHttpDns = com.heytap.common.iface.HttpDnsHandler
typealias IRequestHeaderHandle = com.heytap.common.iface.RequestHeaderHandle
typealias IResponseHeaderInterceptor = com.heytap.common.iface.ResponseHeaderInterceptor
typealias IDevice = com.heytap.common.iface.DeviceInfoProvider
typealias IConnectionEvictor = com.heytap.common.iface.IConnectionEvictor
