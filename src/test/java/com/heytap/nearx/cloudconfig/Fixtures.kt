/*
 * Writes config files for tests, and publishes KEY as the cloudconfig.sign.key system property
 * when the object is first initialized.
 */
package com.heytap.nearx.cloudconfig

import android.database.sqlite.SQLiteDatabase
import java.io.File

/** Config files for the stand-in config server. */
object Fixtures {
    const val KEY = "test-sign-key"

    init {
        System.setProperty("cloudconfig.sign.key", KEY)
    }

    /** A database config file: table CoreEntity with data1..data20, one row per list of values. */
    fun database(file: File, vararg rows: List<String>): File {
        // Deleting first keeps rows from an earlier call out of the new file.
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE CoreEntity (_id INTEGER PRIMARY KEY, " +
                    (1..20).joinToString { "data$it TEXT NOT NULL DEFAULT ''" } + ")")
            // Each row fills data1 onward in order, with values bound as parameters; unfilled
            // columns stay ''.
            rows.forEach { row ->
                db.execSQL("INSERT INTO CoreEntity (" + row.indices.joinToString { "data${it + 1}" } + ") VALUES (" +
                        row.joinToString { "?" } + ")", row.toTypedArray())
            }
        }
        // Removes the rollback journal so no extra file sits beside the config.
        File(file.path + "-journal").delete()
        return file
    }
}
