// Stand-in for the outside database library: opens an app database by name on Android's SQLite
// and reads an entity's table (named after the entity class) as rows of ContentValues.
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.heytap.baselib.database.param.QueryParam

class DatabaseConfig(val dbName: String, val version: Int, val entities: Array<Class<*>>)

class Database(context: Context, config: DatabaseConfig) {
    private val db: SQLiteDatabase = SQLiteDatabase.openDatabase(
        context.getDatabasePath(config.dbName).path, null, SQLiteDatabase.OPEN_READONLY
    )

    fun query(param: QueryParam, entity: Class<*>): List<ContentValues>? =
        db.query(entity.simpleName, null, param.selection, param.selectionArgs, null, null, null).use { cursor ->
            List(cursor.count) {
                cursor.moveToPosition(it)
                ContentValues().also { values -> DatabaseUtils.cursorRowToContentValues(cursor, values) }
            }
        }

    fun close() = db.close()
}
