/*
 * Keeps the latest file reported for each config id and pushes changes to one Observable per id.
 * Registered providers report files to onFile. onFile skips a file equal to the cached one, caches
 * a new file and calls onNext on that id's Observable. A new subscriber first gets the cached
 * file, if there is one, when it subscribes.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.ConfigFileListener
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.OnSubscribe
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FileService(cloudconfig: CloudConfig, private val logger: Logger) : ConfigFileListener {
    private val fileCache = ConcurrentHashMap<String, File>()

    private fun onFile(configId: String, result: File) {
        // File equality compares paths, so a second report of the same path for this id notifies
        // nobody.
        if(fileCache[configId]== result){
            return
        }
        fileCache[configId] =result
        // notify every observer registered for this config id
        configCallbacks.filter { it.key == configId }.forEach { it.value.onNext(result) }
        logger.e("FileService", "on File configChanged: $configId -> $result .." )
    }

    private val configCallbacks = ConcurrentHashMap<String, Observable<File>>()

    /** This config's files: the current one on subscribing, then each new one. */
    fun observe(configId: String): Observable<File> = configCallbacks.getOrPut(configId) {
        Observable.ObservableHelper.create(object : OnSubscribe<File> {
            override fun subscribe(subscriber: (File) -> Unit) {
                fileCache[configId]?.let(subscriber)
            }
        }, null)
    }

    fun registerProvider(provider: ConfigListener<*>) {
        if (provider is FileProvider) {
            // A provider that is both types gets both listeners.
            provider.setListener { configId, file -> onFile(configId, file) }
        }
        if (provider is TapManifestStore) {
            provider.setFileListener { configId, file -> onFile(configId, file) }
        }
    }
}
