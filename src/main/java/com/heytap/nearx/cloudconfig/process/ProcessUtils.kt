/*
 * Resolves the name of the calling process. getProcessName first scans the ActivityManager's
 * running-process list for the entry whose pid equals Process.myPid(). If no entry qualifies, it
 * falls back to readProcessCmdline, which reads the first line of /proc/<pid>/cmdline. Any
 * exception along either path yields null rather than propagating.
 */
package com.heytap.nearx.cloudconfig.process

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

object ProcessUtils {

    private fun readProcessCmdline(pid: Int): String? {
        var process: String? = null
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            process = reader.readLine()
            if (process != null && process.isNotEmpty()) {
                // The predicate treats every char up to and including space as blank, so NUL bytes
                // at the ends of the cmdline text are stripped along with whitespace.
                process = process.trim { it <= ' ' }
            }
        } catch (e: Exception) {
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
            }

        }
        return process
    }

    /**
     * 获取当前进行名称
     */
    fun getProcessName(context: Context): String? {
        try {
            val am = context.getSystemService(
                Context.ACTIVITY_SERVICE
            ) as ActivityManager
            val processInfos = am.runningAppProcesses
            if (processInfos != null) {
                val pid = Process.myPid()
                for (info in processInfos) {
                    if (info.pid == pid && info.processName != null
                        && info.processName.isNotEmpty()
                    ) {
                        return info.processName
                    }
                }
            }
            val processName = readProcessCmdline(Process.myPid())
            return if (processName == null || processName.isEmpty()) {
                null
            } else if (processName.contains(context.packageName)) {
                processName
            } else {
                null
            }
        } catch (e: Exception) {
        }

        return null
    }
}
