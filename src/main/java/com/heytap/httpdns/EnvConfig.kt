/*
 * Keeps the environment and region together with the server address setting, and splits that
 * setting into addresses.
 */
package com.heytap.httpdns

import com.heytap.httpdns.env.ApiEnv

/** The server environment and region; the server address comes from the env's setting. */
class EnvConfig @JvmOverloads constructor(
    val apiEnv: ApiEnv,
    val region: String,
    val serverUrl: String = apiEnv.serverUrl()
) {
    /**
     * Example: " a/ , b ," gives [a, b]; a blank setting gives an empty list.
     */
    fun serverUrls() = serverUrl.split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
}

fun ApiEnv.isDebug(): Boolean = this != ApiEnv.RELEASE
