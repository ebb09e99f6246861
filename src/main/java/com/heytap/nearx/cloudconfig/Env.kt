/*
 * Names the two config server environments, release and test.
 */
package com.heytap.nearx.cloudconfig

/**
 * The config server environment; each has its own server address setting (see CloudConfig).
 */
enum class Env {
    RELEASE, TEST
}
