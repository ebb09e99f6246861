package com.heytap.nearx.cloudconfig.annotations

/**
 * Fills the field from the config row's column data<index>.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DataColumn(val index: Int)
