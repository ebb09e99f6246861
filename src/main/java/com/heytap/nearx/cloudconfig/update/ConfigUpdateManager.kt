/*
 * Checks a batch of config codes against a server and downloads those whose server version is
 * newer than the stored one. checkUpdate skips codes whose check is already in flight and sends
 * the rest through checkUpdateRequest. It then confirms the response covers every requested code
 * and hands the items to handleConfigItems. That method compares each server version with the
 * version in ConfigStore and either reports an outcome or calls downLoadConfig, which fetches the
 * item and copies it into zip, database or file storage by type. Results go to
 * ConfigStateListener, and failed rounds are recorded on the store's retry policy;
 * ConfigUpdateRunnable lets a check run on another thread.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.common.Logger
import com.heytap.net.api.HttpClient
import com.heytap.nearx.cloudconfig.api.ConfigLogic
import com.heytap.nearx.cloudconfig.api.ConfigStateListener
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.update.task.CopyToDatabaseTask
import com.heytap.nearx.cloudconfig.update.task.CopyToFileTask
import com.heytap.nearx.cloudconfig.update.task.CopyToZipTask
import com.heytap.nearx.cloudconfig.update.task.NetSourceDownloadTask
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * config更新管理管理类
 */
class ConfigUpdateManager(
        private val dirConfig: ConfigStore,
        private val logger: Logger,
        private val stateListener: ConfigStateListener,
        private val httpClient: HttpClient,
        private val checkUpdateRequest: CheckUpdateRequest,
        private val signatureKey: String,
        private val configLogic: ConfigLogic
) {

    /**
     * Codes whose check request is in flight. Codes are added inside
     * synchronized(pendingConfigIds) and removed in the finally after the request, so a code asked
     * for twice at once is sent only once.
     */
    private val pendingConfigIds = CopyOnWriteArraySet<String?>()

    /**
     * Codes whose download has started. Each access goes through lock, and entries are removed
     * only by finishDownload. As a list it can hold a code more than once, and each finishDownload
     * call removes one occurrence.
     */
    private val downloadingConfigIds = mutableListOf<String>()
    /**
     * An empty array used only as the monitor that guards downloadingConfigIds.
     */
    private val lock = ByteArray(0)


    /**
     * Runs one full check round on the caller's thread. Any Exception, including one from the
     * request, is logged and passed to configLogic.onUnexpectedException, with an empty message if
     * it has none.
     */
    fun checkUpdate(context: Context, checkUpdateList: List<CheckUpdateConfigItem>) {
        try {
            val needUpdateList = ArrayList<CheckUpdateConfigItem>()
            // Filtering and marking happen in one synchronized block, so two callers cannot both
            // see a code as free and both request it. Example: with pending {a} and input [a, b],
            // only b is requested and marked.
            synchronized(pendingConfigIds) {
                checkUpdateList.forEach {
                    if (!pendingConfigIds.contains(it.config_code)) {
                        needUpdateList.add(it)
                    }
                }
                // If every code is already pending, or the input is empty, the method returns
                // without a request and without listener callbacks.
                if (needUpdateList.isEmpty()) return
                val alreadyCacheConfigIds = ArrayList<String?>()
                needUpdateList.forEach {
                    // 标记为请求中，避免重复发起检查
                    val configId = it.config_code
                    stateListener.onConfigVersionChecking(configId.toString())
                    alreadyCacheConfigIds.add(configId)
                }
                pendingConfigIds.addAll(alreadyCacheConfigIds)
            }
            logInfo("will $needUpdateList", "DataSourceManager")

            // Keeps the codes this call marked, so that the finally block removes exactly those
            // codes from pendingConfigIds.
            val updateRequestConfigIds = mutableListOf<String?>()
            needUpdateList.forEach {
                updateRequestConfigIds.add(it.config_code)
            }
            // Codes are cleared once the request returns or throws, before the response is judged,
            // so any outcome lets these codes be checked again.
            val checkUpdateResponse = try {
                checkUpdateRequest.requestUpdateConfigs(
                    needUpdateList, dirConfig.getConditionsDimen())
            } finally {
                pendingConfigIds.removeAll(updateRequestConfigIds)
            }
            // On a mismatch, checkResponseMatches has already reported the first missing code.
            // Nothing else is done: no retry failure is recorded and the other codes get no
            // callback.
            if (checkResponseMatches(needUpdateList, checkUpdateResponse)) {
                if (checkUpdateResponse.error_code == 200) {
                    val updateList = checkUpdateResponse.item_list
                    if (updateList != null && updateList.isNotEmpty()) {
                        val maxProductVersion = checkUpdateResponse.product_max_version
                        // A positive product version saves only when every download in
                        // handleConfigItems succeeded; otherwise a failure is recorded.
                        // deleteOtherConditions runs in both cases.
                        if (maxProductVersion != null && maxProductVersion > 0) {
                            if (handleConfigItems(context, checkUpdateResponse.item_list)) {
                                dirConfig.saveProductVersion(maxProductVersion)
                            } else {
                                dirConfig.retryPolicy.recordFailure(System.currentTimeMillis().toString())
                            }
                            dirConfig.deleteOtherConditions()
                        } else {
                            logInfo("unavailable checkUpdate Request, maxVersion is 0", "Request")

                            val invalidConfigItemList = mutableListOf<UpdateConfigItem>()
                            // Only items with a version of 0 or less are reported as invalid, and
                            // items with positive versions get no callback here. A null version
                            // throws at the !! and ends in the outer catch.
                            checkUpdateResponse.item_list?.forEach { if (it.version!! <= 0) invalidConfigItemList.add(it) }
                            invalidConfigItemList.forEach {
                                notifyInvalidConfig(it.config_code!!, it.type)
                            }
                        }
                    } else {
                        // A 200 response with no items counts as a failed request for every
                        // requested code (-101), yet a positive product version is still saved.
                        logInfo("config update list is empty, need not to pull new configs", "Request")
                        notifyRequestFailed(needUpdateList)
                        val maxProductVersion = checkUpdateResponse.product_max_version
                        if (maxProductVersion != null && maxProductVersion > 0) {
                            dirConfig.saveProductVersion(maxProductVersion)
                        }
                    }
                } else {
                    logInfo("request failed, errorCode is ${checkUpdateResponse.error_code}. please check network , " +
                            "request params or server response", "Request")
                    // Any error_code other than 200 reports each requested code as failed and
                    // records one retry failure.
                    notifyRequestFailed(needUpdateList)
                }
            }
        } catch (e: Exception) {
            logInfo("checkUpdateRequest failed, reason is $e", "Request")
            configLogic.onUnexpectedException(e.message ?: "", e)
        }
    }

    /** The check of these configs against their stored versions, to run off the caller's thread. */
    fun updateTask(context: Context, configIds: List<String?>): Runnable = ConfigUpdateRunnable(this, configIds, context)

    /**
     * Releases a code that downLoadConfig put into downloadingConfigIds; calling it for a code not
     * in the list does nothing.
     */
    fun finishDownload(configId: String) {
        synchronized(lock) {
            if (downloadingConfigIds.contains(configId)) {
                downloadingConfigIds.remove(configId)
            }
        }
    }

    /**
     * Returns true when item_list is null or empty, because then there is nothing to compare.
     * Otherwise every requested code must appear in the response, and extra response codes are
     * allowed. It stops at the first missing code and reports it with -11. Example: a request for
     * [a, b] with a response of [a] reports b and returns false.
     */
    private fun checkResponseMatches(requestList: List<CheckUpdateConfigItem>,
                                     checkUpdateResponse: CheckUpdateConfigResponse): Boolean {
        val responseConfigIds = ArrayList<String>()
        if (checkUpdateResponse.item_list?.isNotEmpty() == true) {
            checkUpdateResponse.item_list.forEach {
                responseConfigIds.add(it.config_code!!)
            }
            requestList.forEach {
                val configCode = it.config_code
                if (!responseConfigIds.contains(configCode)) {
                    stateListener.onConfigLoadFailed(0, it.config_code!!, -11,
                            IllegalStateException("response config_code:$responseConfigIds no " +
                                            "match request config_code:${it.config_code}, " +
                                    "response data:${checkUpdateResponse.item_list}"))
                    return false
                }
            }
        }
        return true
    }

    /**
     * Returns false only if some downLoadConfig call failed; the other branches do not change the
     * result. Example: two items to download where the second fails give true and false, which
     * combine to false. A server version below -2 matches no branch and is not reported.
     */
    private fun handleConfigItems(context: Context, updateList: List<UpdateConfigItem>): Boolean {
        var canReplace = true
        updateList.forEach {
            // A null server version counts as 0 and falls into the stopped-config branch.
            val server_config_version = it.version ?: 0
            val local_config_version: Int
            val configCode = it.config_code!!
            local_config_version = configVersion(dirConfig, configCode)
            when {
                // Equal versions are reported as already cached (-5). A higher local version is
                // reported as disabled (-8) for type 3 and as already cached otherwise. Only a
                // lower local version downloads, for example local 3 and server 5.
                server_config_version > 0 -> {
                    when {
                        local_config_version == server_config_version -> {
                            notifyAlreadyCached(it)
                        }
                        local_config_version > server_config_version -> {
                            if (it.type == 3) {
                                notifyDisabledConfig(it, local_config_version)
                            } else {
                                // 以下情况无法更新本地
                                notifyAlreadyCached(it)
                            }
                        }
                        else -> {
                            // 服务器版本 相比本地版本 比较新的情况
                            canReplace = canReplace and downLoadConfig(context, it, configCode, server_config_version)
                        }
                    }
                }
                // For -1, type 3 is reported as disabled. Other types drop the cached data found
                // at the path built from the stored version.
                server_config_version == -1 -> {
                    when (it.type) {
                        3 -> {
                            notifyDisabledConfig(it, local_config_version)
                        }
                        else -> {
                            val version = configVersion(dirConfig, configCode)
                            val cacheFile = File(dirConfig.buildConfigPath(configCode, version, it.type!!))
                            val delTips: String
                            // Data is deleted only if the cached file exists, but onConfigUpdated
                            // is sent either way, with version -1.
                            if (cacheFile.exists()) {
                                dirConfig.removeOldData(configCode, it.type!!, cacheFile)
                                delTips = "start delete local ConfigItem: $cacheFile"
                            } else {
                                delTips = "unavailable module was found $configCode"
                            }
                            logInfo(delTips, "Clean")
                            // The callback passes the path even when the file was missing.
                            stateListener.onConfigUpdated(it.type!!, configCode, server_config_version, cacheFile.path)
                        }
                    }
                }
                server_config_version == -2 -> notifyInvalidConfig(configCode, it.type)
                // Version 0 is reported as load failed with -3, with the type defaulting to 0 when
                // it is absent.
                server_config_version == 0 -> {
                    val errorMsg = "后台已停用配置，" + "配置项code [" + configCode + "]" +
                            "，请检查对应配置项是否正确！！"
                    logger.w("DataSource", errorMsg)
                    stateListener.onConfigLoadFailed(it.type ?: 0, configCode, -3,
                            IllegalArgumentException(errorMsg))
                }
            }
        }
        return canReplace
    }

    /**
     * Returns true only when no Throwable was thrown and statistics report success in the finally
     * block. The true set after the copy step is reset there when statistics say the download
     * failed.
     */
    private fun downLoadConfig(context: Context, configItem: UpdateConfigItem, configCode: String, version: Int): Boolean {
        logInfo("start download ConfigItem: $configItem", "Load")
        var canReplace = false

        // The new version is announced before the download starts, so listeners can see
        // onConfigNewVersion followed by a load failure.
        stateListener.onConfigNewVersion(configItem.type!!, configCode, version)
        // The code is not removed from downloadingConfigIds here; that is left to finishDownload.
        synchronized(lock) { downloadingConfigIds.add(configCode) }
        val statistics = configLogic.createDownloadStatistics(configItem)
        try {
            val netDownloadUtil = NetSourceDownloadTask(
                    dirConfig, httpClient, statistics,configItem,
                    signatureKey
            )
            val configResult = netDownloadUtil.execute()
            // An invalid result is only logged in this branch. Whether it counts as a failure is
            // decided by statistics in the finally block.
            if (configResult.isValid()) {
                logInfo("network unzip NetConfigItem[" + configResult.configData()?.configId() +
                        "] and copy to dir: " + configResult.configPath(), "Down")
                // Type 3 is copied to zip storage, 1 to the database and 2 to file storage. Any
                // other type is only logged, so no copy task runs for it.
                when (configItem.type) {
                    3 -> {
                        logInfo("network unzip ConfigItem[${configResult.configData()?.configId()}] and copy to ZIPFile dir: $configResult.tempConfigFile", "Down")
                        CopyToZipTask(
                                dirConfig,  configResult, statistics
                        ).execute()
                    }
                    1 -> {
                        logInfo("network unzip ConfigItem[${configResult.configData()?.configId()}] and copy to database dir: $configResult.tempConfigFile", "Down")
                        CopyToDatabaseTask(dirConfig, configResult, statistics).execute()
                    }
                    2 -> {
                        logInfo("network unzip ConfigItem[${configResult.configData()?.configId()}] and copy to file dir: $configResult.tempConfigFile", "Down")
                        CopyToFileTask(
                                dirConfig, configResult,
                                statistics
                        ).execute()
                    }
                    else -> {
                        logInfo("Exception unzip ConfigItem[${configResult.configData()?.configId()}] and copy to Error dir: $configResult.tempConfigFile", "Down")
                    }
                }
                // onConfigUpdated carries the storage path built for the new version and is sent
                // only when statistics show success.
                if (statistics.isSuccess()) stateListener.onConfigUpdated(configItem.type!!, configCode, version,
                        dirConfig.buildConfigPath(configCode, version, configItem.type!!))
            } else {
                logInfo("network ConfigItem[" + configResult.configData()?.configId() +
                        "] " + configResult + ".tempConfigFile taskName:" +
                        "NetSourceDownCloudTask checkFileFailed", "Down")
            }
            canReplace = true
        } catch (e: Throwable) {
            // Catches Errors too, recording them on statistics instead of letting them propagate;
            // canReplace then stays false.
            statistics.onException(e)
        } finally {
            // On failure the listener gets the statistics error code and message. The event map,
            // when it is not null, is recorded whether the download succeeded or not.
            if (!statistics.isSuccess()) {
                canReplace = false
                stateListener.onConfigLoadFailed(
                        configItem.type!!, configCode, statistics.errorCode(), IllegalStateException(
                        "exception throw when download target configItem.." + configItem.config_code + ", " +
                        "message-> ${statistics.errorMessage()}"))
            }
            statistics.buildEventMap(context)?.let { configLogic.recordCustomEvent(context, "10010", "10011", it) }
        }
        return canReplace
    }

    /**
     * Reports a config whose stored version needs no download as a load failure with code -5.
     */
    private fun notifyAlreadyCached(it: UpdateConfigItem) {
        logInfo("local configItem has already cached $it", "Load")
        stateListener.onConfigLoadFailed(it.type!!, it.config_code!!, -5,
                IllegalArgumentException("配置项已存在。"))
    }

    /**
     * Reports a disabled config with code -8; the version in the message is the locally stored
     * one.
     */
    private fun notifyDisabledConfig(it: UpdateConfigItem, version: Int) {
        val configCode = it.config_code!!
        val errorMsg = "后台已删除停用配置，" + "配置项code [" + configCode + "]" + "，配置项Version [" + version +
                "]，请检查对应配置项是否正确！！"
        stateListener.onConfigLoadFailed(it.type!!, configCode, -8,
                IllegalArgumentException(errorMsg))
    }

    private fun logInfo(msg: Any?, type: String) {
        logger.i(type, msg.toString())
    }

    /**
     * Reports code -2; a missing type is sent as 0.
     */
    private fun notifyInvalidConfig(configId: String, dataSourceType: Int?) {
        val errorMsg = "非法的产品id 或 配置项code [$configId]，请检查配置后台对应配置项是否正确！！"
        logger.w("DataSource", errorMsg)
        stateListener.onConfigLoadFailed(dataSourceType ?: 0, configId, -2,
                IllegalArgumentException(errorMsg))
    }

    /**
     * Records one retry failure for the whole round, then reports each requested code with type 0
     * and code -101.
     */
    private fun notifyRequestFailed(requestConfigList: List<CheckUpdateConfigItem>) {
        dirConfig.retryPolicy.recordFailure(System.currentTimeMillis().toString())
        requestConfigList.forEach {
            stateListener.onConfigLoadFailed(0, it.config_code!!, -101,
                    IllegalStateException("request configs failed when checking update.."))
        }
    }

    companion object {
        /**
         * Reads the stored version. Being in the companion lets both handleConfigItems and
         * ConfigUpdateRunnable use it with any ConfigStore.
         */
        internal fun configVersion(dirConfig: ConfigStore, configId: String): Int {
            return dirConfig.getConfigVersion(configId)
        }

    }

    /**
     * Drops null and empty codes, pairs each remaining code with its stored version, then runs
     * checkUpdate. Example: [null, "", "a"] becomes one item for "a".
     */
    private class ConfigUpdateRunnable(
            private val manager: ConfigUpdateManager,
            private val configIds: List<String?>,
            private val context: Context
    ) : Runnable {

        override fun run() {
            val configsNeedUpdate = ArrayList<String>()
            configIds.forEach {
                if (!it.isNullOrEmpty()) configsNeedUpdate.add(it)
            }
            val list = ArrayList<CheckUpdateConfigItem>()
            configsNeedUpdate.forEach {
                list.add(CheckUpdateConfigItem(it,configVersion(manager.dirConfig, it)))
            }
            manager.checkUpdate(context, list)
        }

    }
}
