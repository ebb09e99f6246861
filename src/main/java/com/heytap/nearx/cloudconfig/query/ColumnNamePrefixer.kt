/*
 * Turns a key into its database column name by prefixing "data", so "3" becomes "data3".
 */
package com.heytap.nearx.cloudconfig.query

internal object ColumnNamePrefixer : (String) -> String {

	const val DATA_COLUMN_NAME_PREFIX = "data"

	override fun invoke(columnName: String): String {
		return DATA_COLUMN_NAME_PREFIX + columnName
	}
}
