/*
 * Owns a single database handle, for the database named by the file name of
 * configTrace.configPath, and answers entity queries from it. The handle is opened on construction
 * when the database file exists, swapped or closed by onConfigChanged, and lazily reopened by
 * queryEntities. Every open, close and query runs under the instance lock, so no query uses a
 * handle while it is being closed. Query maps become a WHERE clause through buildQuery and
 * ColumnNamePrefixer, and each result row is rebuilt as a CoreEntity.
 */
package com.heytap.nearx.cloudconfig.query

import android.content.Context
import com.bytedance.embedapplog.r
import com.heytap.baselib.database.Database
import com.heytap.baselib.database.DatabaseConfig
import com.heytap.baselib.database.param.QueryParam
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.observable.TaskExecutor
import java.io.File

/**
 *  监听数据库形式的配置文件变化，并从对应的数据库中查询 [CoreEntity]。
 */
class CoreEntityDatabase(private val context: Context, private val configTrace: ConfigTrace) : EntityListProvider<CoreEntity> {
	companion object {

		/**
		 * Returns only the last path segment, because the database is looked up by name through
		 * getDatabasePath. For example, "/a/b/cfg.db" gives "cfg.db", and an empty path gives an
		 * empty name.
		 */
		private fun fileNameOf(filePath: String): String {
			return if (filePath.isEmpty()) {
				""
			} else {
				File(filePath).name
			}
		}

		private fun buildQuery(splicing: String, map: Map<String, String>): QueryParam {
			// Keys and values come from the same map, so the clause placeholders and the args line
			// up. Example with "=": {"1":"a","2":"b"} gives "data1 = ? and data2 = ?" with args a
			// and b. With LIKE, the args become %a% and %b% for substring matching. Callers pass
			// only non-empty maps.
			val where = map.keys.joinToString(" $splicing ? and ",transform = ColumnNamePrefixer) + " $splicing ?"
			return if ("LIKE" == splicing) {
				val m = map.values.map { "%$it%" }.toTypedArray()
				QueryParam(selection = where, selectionArgs = m)
			} else {
				val m = map.values.toTypedArray()
				QueryParam(selection = where, selectionArgs = m)
			}

		}
	}



	private var databaseName: String = fileNameOf(configTrace.configPath)
	private var database: Database? = null


	init {
		if (r.D(configTrace.state) && databaseName.isNotEmpty()) {
			context.getDatabasePath(databaseName)?.apply {
				if (exists()) {
					database = Database(context, DatabaseConfig(databaseName, 1, arrayOf(CoreEntity::class.java)))
				}
			}
		}
	}

	override fun onConfigChanged(configId: String, status: Int, path: String) {

		path.apply {
			// 解析出数据库名称
			val dbName = fileNameOf(path)
			// Switches only to a different database whose file exists; a path whose file is
			// missing falls through to the status check.
			if (dbName.isNotEmpty() && dbName != databaseName && context.getDatabasePath(dbName)?.exists() == true) {
					// 更新全局数据库名
					databaseName = dbName
					synchronized(this@CoreEntityDatabase) {
						// 关闭已打开的数据库文件
						database?.close()
						// 打开新的文件
						database = Database(context, DatabaseConfig(dbName, 1, arrayOf(CoreEntity::class.java)))
					}
			} else if (status == -1) {
				// 关闭数据库，并在后台处理对应的配置文件
				synchronized(this@CoreEntityDatabase) {
					database?.apply {
						close()
						database = null
					}
				}
						// The file is handled on the dispatcher after the handle is closed; here
						// this is the incoming path string.
						TaskExecutor.Dispatcher.execute(Runnable {
							configTrace.fileHandler.handle(configId,1,File(this))
						})

			}
		}

		// 同步最新的版本与路径
		if (configTrace.configVersion != status || configTrace.configPath != path) {
			// Records the incoming status as the version, along with the path, even when no
			// database switch happened.
			configTrace.configVersion = status
			configTrace.configPath = path
		}
	}

	override fun queryEntities(queryParams: EntityQueryParams): List<CoreEntity> {
			// In this state any open handle is closed and no query runs; the next valid query
			// reopens it.
			if (!r.D(configTrace.state)) {
				synchronized(this@CoreEntityDatabase) {
					database?.close()
					database = null
				}
				return emptyList()
			}
		// This is the first, unlocked check of the double-checked reopen. A null handle with an
		// empty name stays null, and the query returns an empty list.
		if (database == null && databaseName.isNotEmpty()) {
			if (context.getDatabasePath(databaseName).exists()) {
				// 需要再次打开对应的数据库文件
				// 这里采用double check ,
				// 第一次检测是为了防止频繁的同步锁造成不必要的开销
				synchronized(this@CoreEntityDatabase) {
					if (database == null) {
						database = Database(context, DatabaseConfig(databaseName, 1, arrayOf(CoreEntity::class.java)))
					}
				}
			}
		}

		// Queries under the lock that closes and swaps the handle, so none runs on a closed one.
		val entityList = synchronized(this@CoreEntityDatabase) { database?.run {

			// queryMap takes precedence over extraMap. With neither, a default QueryParam is used.
			val query: QueryParam = if (queryParams.queryMap.isNullOrEmpty()) {
				if (queryParams.extraMap.isNullOrEmpty()) {
					QueryParam()
				} else {
					// extraMap values are matched as substrings through LIKE, while queryMap
					// values below must match exactly.
					buildQuery("LIKE", queryParams.extraMap)
				}
			} else {
				buildQuery("=", queryParams.queryMap)
			}

			this.query(query,CoreEntity::class.java)
		} }

		if (entityList.isNullOrEmpty()) {
			return emptyList()
		}

		return ArrayList<CoreEntity>(entityList.size).apply {
			for (values in entityList) {
				// Each row gets id 0, with columns data1 through data20 read as strings.
				add(
					CoreEntity(
						0L,
						data1 = values.getAsString("data1"),
						data2 = values.getAsString("data2"),
						data3 = values.getAsString("data3"),
						data4 = values.getAsString("data4"),
						data5 = values.getAsString("data5"),
						data6 = values.getAsString("data6"),
						data7 = values.getAsString("data7"),
						data8 = values.getAsString("data8"),
						data9 = values.getAsString("data9"),
						data10 = values.getAsString("data10"),
						data11 = values.getAsString("data11"),
						data12 = values.getAsString("data12"),
						data13 = values.getAsString("data13"),
						data14 = values.getAsString("data14"),
						data15 = values.getAsString("data15"),
						data16 = values.getAsString("data16"),
						data17 = values.getAsString("data17"),
						data18 = values.getAsString("data18"),
						data19 = values.getAsString("data19"),
						data20 = values.getAsString("data20")
					)
				)
			}
		}
	}

}
