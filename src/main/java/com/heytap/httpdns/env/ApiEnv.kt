/*
 * Names the server environments and reads each one's HTTP DNS address from JVM system properties.
 */
package com.heytap.httpdns.env

/**
 * The server environment. Each one's HTTP DNS server address is a setting: the system property
 * httpdns.server.<env> (e.g. httpdns.server.release), else httpdns.server; several may be given,
 * comma separated.
 */
enum class ApiEnv {
    RELEASE, TEST, DEV;

    /**
     * TEST reads httpdns.server.test, then httpdns.server, else an empty setting, which EnvConfig
     * turns into no addresses.
     */
    fun serverUrl(): String =
        System.getProperty("httpdns.server.${name.lowercase()}") ?: System.getProperty("httpdns.server", "")
}
