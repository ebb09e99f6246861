package com.heytap.httpdns

import com.heytap.httpdns.env.ApiEnv

typealias EnvConfig = DnsDao.EnvConfig

fun ApiEnv.isDebug(): Boolean = this != ApiEnv.RELEASE
