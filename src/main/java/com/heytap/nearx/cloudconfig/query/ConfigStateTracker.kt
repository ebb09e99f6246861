/*
 * Tracks one trace per config id and keeps it current from several sources: the loader's state
 * callbacks, the asset and cache load hooks, and preload registration. New versions, updates and
 * errors are passed on to the ConfigCallback. Each state callback creates a trace if the id has
 * none, then writes its step, type, version, path and a state code onto it. Saved versions go to
 * the ConfigStore, and every trace created here is given that same store. Ids registered through
 * preloadConfigs have the preload flag set on existing traces at registration, on traces later
 * created by a version check, and on any trace touched by an asset or cache load.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.ConfigStateListener
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.update.ConfigCallback
import com.heytap.nearx.cloudconfig.update.ConfigStore
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

class ConfigStateTracker(
    private val callback: ConfigCallback,
    private val dirConfig: ConfigStore,
    private val logger: Logger
) : ConfigStateListener {

    /**
     * Preload ids in registration order. preloadConfigs keeps the entries distinct, and
     * getUnpreloadConfigIds lists them first.
     */
    private val preloadConfigIds: MutableList<String> = ArrayList()
    /**
     * Holds one trace per config id. This class only adds or mutates entries and never removes
     * them.
     */
    private val traceMap: ConcurrentHashMap<String, ConfigTrace> = ConcurrentHashMap()

    private fun logState(s: String) {
        logger.e("ConfigState", s)
    }

    override fun onConfigLoadFailed(configType: Int, configId: String, step: Int, e: Throwable?) {
        logState("onConfig loading failed.. [$configId, $configType] -> $step, message: " + e)
        // If the id has no trace yet, the failure goes only to the callback and no trace is
        // created, unlike in the other state callbacks.
        val trace = traceMap[configId]
        if (trace != null) {
            trace.currentStep = step
            trace.state = 200
        }
        // A null throwable is replaced by an IllegalStateException naming the step, so the
        // callback always receives an error.
        callback.onError(e ?: IllegalStateException("downlaod failed, current step is $step"))
    }

    override fun onConfigVersionChecking(configId: String) {
        if (traceMap[configId] == null) {
            // Of the state callbacks, only this creation point reads the preload list. Traces
            // created by onConfigLoading, onConfigNewVersion and onConfigUpdated start without the
            // flag.
            traceMap[configId] = ConfigTrace(dirConfig, configId, isPreload = preloadConfigIds.contains(configId))
            logState("new Trace[$configId] is create when onConfigVersionChecking....")
        }
        // State code 10 is set whether or not the trace was just created.
        traceMap[configId]?.state = 10
    }

    override fun onConfigLoading(configId: String, step: Int) {
        if (traceMap[configId] == null) {
            traceMap[configId] = ConfigTrace(dirConfig, configId)
            logState("new Trace[$configId] is create when onConfigLoading....")
        }
        val trace = traceMap[configId]
        if (trace != null) {
            trace.currentStep = step
            trace.state = 40
        }
    }

    override fun onConfigNewVersion(configType: Int, configId: String, version: Int) {
        if (traceMap[configId] == null) {
            traceMap[configId] = ConfigTrace(dirConfig, configId)
            logState("new Trace[$configId] is create when onConfigNewVersion....")
        }
        val trace = traceMap[configId]
        if (trace != null) {
            trace.configType = configType
            trace.state = 20
        }
        // Forwarded after the trace has recorded the type and state 20.
        callback.onConfigNewVersion(configId, configType, version)
    }

    override fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String) {
        logState("onConfig updated .. [$configId, $configType, $version] -> $path")
        // An empty path leaves the stored version unchanged, but the trace and the callback still
        // receive the new version.
        if (path.isNotEmpty()) {
            dirConfig.saveConfigVersion(configId, version)
        }
        if (traceMap[configId] == null) {
            traceMap[configId] = ConfigTrace(dirConfig, configId)
            logState("new Trace[$configId] is create when onConfigUpdated....")
        }

        val trace = traceMap[configId]
        if (trace != null) {
            trace.configType = configType
            trace.configVersion = version
            trace.configPath = path
            logState("before changed state.... ")
            // Type, version and path are written first, so anything reacting to state 101 already
            // sees them.
            trace.state = 101
        }
        callback.onConfigUpdated(ConfigData(configId, configType, version))
    }

    fun getUnpreloadConfigIds(): List<String> {
        // Preload ids come first in registration order, followed by every other tracked id in map
        // order. For example, preload [b] with traces for a, b and c gives b followed by a and c.
        return preloadConfigIds + traceMap.keys.filterNot {
            preloadConfigIds.contains(it)
        }
    }

    fun preloadConfigs(configIdList: List<String>) {
        logState("onConfigBuild and preload.. $configIdList")
        // Ids already recorded, and repeats in the list, are skipped. Only the newly added ids have
        // their existing traces flagged as preload; ids without a trace get the flag when a later
        // loader creates one.
        preloadConfigIds.addAll(configIdList.distinct().filterNot {
            it in preloadConfigIds
        }.also {
            for (configId in it) {
                traceMap[configId]?.isPreload = true
            }
        })

    }

    fun getOrCreateTrace(configId: String): ConfigTrace {
        return traceMap[configId] ?: let {
            val newItem = ConfigTrace(dirConfig, configId)
            logState("new Trace[$configId] is create....")
            // putIfAbsent settles a race: if another thread stored a trace first, that trace is
            // returned and newItem is dropped, so all callers share one instance.
            traceMap.putIfAbsent(configId, newItem) ?: newItem
        }
    }

    fun onAssetConfigsLoaded(configList: List<ConfigData>) {
        logState("onConfig asset copied and preload.. $configList")
        for (info in configList) {
            // A new trace gets type, version and a true flag in one constructor call. An existing
            // trace is updated field by field and marked through markHardcode. Neither branch
            // changes state or path.
            if (traceMap[info.configId] == null) {
                traceMap[info.configId] = ConfigTrace(dirConfig, info.configId,
                    info.configType, info.configVersion, true, preloadConfigIds.contains(info.configId))
                logState("new Trace[${info.configId}] is create when onHardCodeLoaded....")
            } else {
                traceMap[info.configId]!!.apply {
                    configType = info.configType
                    configVersion = info.configVersion
                    markHardcode()
                    isPreload = info.configId in preloadConfigIds
                }
            }
        }
    }

    fun onCacheConfigsLoaded(configList: List<ConfigData>) {
        logState("onConfig cached loaded.. $configList")
        for (info in configList) {
            // The version is saved for every listed config, whether or not it has a trace.
            dirConfig.saveConfigVersion(info.configId, info.configVersion)
            if (traceMap[info.configId] == null) {
                traceMap[info.configId] = ConfigTrace(dirConfig, info.configId, info.configType, info.configVersion,
                    isPreload = info.configId in preloadConfigIds)
                logState("new Trace[${info.configId}] is create when onCacheConfigLoaded....")
            } else {
                traceMap[info.configId]!!.apply {
                    configType = info.configType
                    configVersion = info.configVersion
                    isPreload = info.configId in preloadConfigIds
                }
            }
            // Runs after both branches. The path is rebuilt from id, version and type through the
            // trace's own dirConfig, which is the store every trace here is created with, and the
            // state becomes 1.
            traceMap[info.configId]?.apply {
                configPath = this.dirConfig.buildConfigPath(info.configId, info.configVersion, info.configType)
                state = 1
            }
        }
    }
}
