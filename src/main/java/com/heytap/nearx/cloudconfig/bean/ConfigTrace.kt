/*
 * Tracks one config through its update, holding its path, step and state. Each new state is passed
 * to every registered observer on the thread that sets it. fileHandler forwards a removed config's
 * files to ConfigStore.removeOldData.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.update.ConfigStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One config's state: 0 new, 1 loaded from cache, 10 checking, 20 new version, 40 loading,
 * 101 updated, 200 failed (currentStep then holds the error code). Setting the state tells every
 * observer.
 */
class ConfigTrace(
    val dirConfig: ConfigStore,
    val configId: String,
    @Volatile var configType: Int = 0,
    @Volatile var configVersion: Int = 0,
    @Volatile var isHardcode: Boolean = false,
    @Volatile var isPreload: Boolean = false
) {
    @Volatile
    var configPath: String = ""
    @Volatile
    var currentStep: Int = 0

    /**
     * Copy-on-write, so an observer may unregister while the setter is notifying without breaking
     * the loop.
     */
    private val observers = CopyOnWriteArrayList<(Int) -> Unit>()

    @Volatile
    var state: Int = 0
        set(value) {
            field = value
            // The field is written before observers run, so an observer reading state sees the new
            // value.
            observers.forEach { it(value) }
        }

    /** Deletes a removed config's data. */
    val fileHandler = FileHandler { configId, type, file -> dirConfig.removeOldData(configId, type, file) }

    /**
     * Only the failed state 200 gives an error code; for example, state 101 with currentStep 3
     * gives 0.
     */
    val errorCode: Int get() = if (state == 200) currentStep else 0

    val errorMessage: String get() = "config $configId is not available: state $state, step $currentStep"

    fun markHardcode() {
        isHardcode = true
    }

    /**
     * A query waiting for the check also fires when the check ends without an update (200: already
     * current, or failed), so it answers from the local copy; a preloaded config fires as soon as
     * its local copy is loaded.
     */
    fun isStateMatched(state: Int): Boolean = state == 200 || isPreload && state == 1

    fun registerObserver(observer: (Int) -> Unit) {
        // An observer already registered (by equals) is not added twice, and unregistering needs
        // the same function instance.
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun unregisterObserver(observer: (Int) -> Unit) {
        observers.remove(observer)
    }

    fun interface FileHandler {
        fun handle(configId: String, type: Int, file: File)
    }
}
