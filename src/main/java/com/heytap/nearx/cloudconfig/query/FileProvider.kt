/*
 * Reports a file config's file. setListener delivers the current file at once if present, and
 * onConfigChanged delivers each later file for this config id that exists.
 */
package com.heytap.nearx.cloudconfig.query

import com.bytedance.embedapplog.r
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import java.io.File

/**
 * A file config: its current file, and a listener told of each file that arrives.
 */
class FileProvider(private val configTrace: ConfigTrace) : EntitySingleProvider<File> {
    private var listener: ((String, File) -> Unit)? = null

    /**
     * Null unless r.D accepts the trace's state and the file at configPath exists.
     */
    private fun currentFile(): File? = File(configTrace.configPath).takeIf { r.D(configTrace.state) && it.exists() }

    fun setListener(listener: (String, File) -> Unit) {
        this.listener = listener
        currentFile()?.let { listener(configTrace.configId, it) }
    }

    override fun onConfigChanged(configId: String, status: Int, path: String) {
        val file = File(path)
        if (configId == configTrace.configId && file.exists()) {
            listener?.invoke(configId, file)
        }
    }

    /**
     * Reads the trace on every call, so it follows later path and state changes.
     */
    override fun queryEntity(queryParams: EntityQueryParams): File? = currentFile()
}
