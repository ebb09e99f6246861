package com.heytap.nearx.cloudconfig.api

/**
 * Reads a config's entities for queries.
 */
interface EntityProvider<T> : ConfigListener<T>
