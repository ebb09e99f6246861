// Stand-in for the outside database library's query parameters: a WHERE clause and its values.
package com.heytap.baselib.database.param

class QueryParam(val selection: String? = null, val selectionArgs: Array<String>? = null)
