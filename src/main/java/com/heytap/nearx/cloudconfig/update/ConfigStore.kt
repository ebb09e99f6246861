/*
 * Stores cloud config data on the device for one product, process and condition set. It builds
 * storage paths, keeps versions and ready flags in a SharedPreferences file, and deletes stale
 * data. Directory, database and preference names all derive from productKey and conditionsTag, so
 * the cleanup regexes can tell this condition set apart from other sets of the same product.
 * listCachedConfigs scans the files directory and the database list and keeps one version per
 * config id, while deleteOtherConditions removes the data of sibling condition sets. Directories
 * are created lazily on first access.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import android.os.Build
import com.bytedance.embedapplog.r
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.ConfigSource
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.process.ProcessUtils
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.util.UUID

/**
 * Configuration File Saving
 */
class ConfigStore(
    private val context: Context,
    productId: String,
    configRootDir: String,
    conditions: String,
    private val logger: Logger?,
    val retryPolicy: RetryPolicy
) : ConfigSource {

    companion object {
        /**
         * Matches whole names such as "Nearx_abc@12". Because of the trailing $ anchor, temp names
         * with a UUID and endfix suffix never match.
         */
        private val configNamePattern = Regex("^Nearx_[A-Za-z0-9_-]+@\\d+$")
    }

    private val conditionsTag: String = "Nearx" + r.L(conditions)

    /**
     * Adding the process name keeps the stores of separate processes apart. When no process name
     * is found, "app" is used instead.
     */
    private val productKey: String =
        productId + "_" + (ProcessUtils.getProcessName(context) ?: "app")

    private val spFileName: String = "CloudConfig@Nearx_${r.L(productKey)}_$conditionsTag"

    /**
     * Database names of another condition set differ from this prefix only in the conditionsTag
     * part.
     */
    private val filePrefix: String = "Nearx_${productKey}_${conditionsTag}_"

    private val spConfig by lazy { context.getSharedPreferences(spFileName, Context.MODE_PRIVATE) }

    /**
     * From API 24 the directory is built from dataDir. Earlier versions look for it beside
     * filesDir. Any failure yields null, and deleteOtherConditions then skips preference cleanup.
     */
    private val sharedPreferenceDir: File? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File(context.dataDir, "shared_prefs")
        } else {
            try {
                context.filesDir.parentFile?.listFiles(SharedPrefsDirFilter)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
        }
    }

    private val configDir: File by lazy {
        // The custom root is used only if it already exists or mkdirs succeeds. Otherwise the code
        // falls through to the app-private directory named productKey.
        if (configRootDir.isNotEmpty()) {
            File("$configRootDir${File.separator}$productKey").apply {
                if (!exists() && !mkdirs()) {
                    log("create Dir[$this] failed.., use Default Dir")
                } else {
                    return@lazy this
                }
            }
        }
        context.getDir(productKey, Context.MODE_PRIVATE)
    }

    private val conditionDir: File by lazy {
        // Each condition set gets its own subdirectory, and deleteOtherConditions removes the
        // sibling subdirectories. mkdir is enough here because reading configDir creates its
        // parent first.
        File("$configDir${File.separator}$conditionsTag").apply {
            if (!exists()) {
                mkdir()
            }
        }
    }

    // file type config dir,save as files/xxxx/xxxxx
    private val fileConfigDir: File by lazy {
        File("$conditionDir${File.separator}files").apply {
            if (!exists()) {
                mkdir()
            }
        }
    }

    // file type config dir,temp dir
    private val tempConfigDir: File by lazy {
        File("$conditionDir${File.separator}temp").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    override fun buildConfigPath(
        configId: String,
        version: Int,
        type: Int,
        endfix: String
    ): String {
        // For configId "abc" and version 3 the name is "abc@3". Type 1 gives the database path
        // "<filePrefix>abc@3", and type 2 gives "<files dir>/Nearx_abc@3".
        val fileName = "$configId@$version"
        // type 1: database, 2: file, 3: directory
        return when (type) {
            1 -> context.getDatabasePath("$filePrefix$fileName").absolutePath
            2 -> "$fileConfigDir${File.separator}Nearx_$fileName"
            3 -> "$fileConfigDir${File.separator}${File.separator}Nearx_$fileName"
            // temp type data
            else -> {
                val tempDir = File("$conditionDir${File.separator}temp").apply {
                    if (!exists()) {
                        mkdirs()
                    }
                }
                "${tempDir}${File.separator}Nearx_${fileName}_${UUID.randomUUID()}_$endfix"
            }
        }
    }

    /**
     * Used by listCachedConfigs to pick only versioned config entries out of the files directory.
     */
    private object DataSourceFileFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            return configNamePattern.containsMatchIn(pathname.name)
        }
    }

    /**
     * get local cache ProductVersion
     */
    fun getProductVersion(): Int = spConfig.getInt("ProductVersion", 0)

    /**
     * save the latest Product version
     */
    fun saveProductVersion(version: Int) {
        // apply writes to disk asynchronously, but the new value is readable from spConfig at
        // once.
        spConfig.edit()
            .putInt("ProductVersion", version)
            .apply()

        logger?.e("DataSource", "update productVersion ProductVersion-> $version")
    }

    /**
     * get the latest conditions
     */
    fun getConditionsDimen(): Int = spConfig.getInt("ConditionsDimen", 0)

    /**
     * to mark current config request is ready .
     */
    fun markConfigReady(configId: String, type: Int) {
        // The key combines id and type, so one id has a separate flag for each type. removeOldData
        // does not remove this flag.
        spConfig.edit().putBoolean("${configId}_${type}", true).apply()
    }

    /**
     * to check current config request is ready.
     * @param configId the config id.
     * @param type the dataSource type
     */
    fun isDataSourceReady(configId: String, type: Int): Boolean {
        return spConfig.getBoolean("${configId}_${type}", false)
    }

    /**
     * to save the configVersion
     */
    fun saveConfigVersion(configId: String, version: Int) {
        // The key is the bare configId, which getConfigVersion reads and removeOldData removes.
        spConfig.edit().putInt(configId, version).apply()
    }

    /**
     * delete the old dataSourceFile and DB, and remove the saved config version.
     */
    fun removeOldData(configId: String, type: Int, configFile: File) {

        if (type == 1) {
            // This matches every version of the id under the current prefix, not only older ones.
            val regex = Regex("^$filePrefix${configId}@\\d+$")
            context.databaseList()
                .toMutableList()
                .filter { it.contains(regex) }
                .forEach {
                    context.deleteDatabase(it)
                    log("delete old data source($type): $it")
                }
        } else {
            // Scans the siblings of configFile for names of the form Nearx_<configId>@<digits>.
            configFile.parentFile?.listFiles(ConfigIdFileFilter(configId))?.forEach {
                it.delete()
                log("delete old data source($type): $it")
            }
        }
        spConfig.edit().remove(configId).apply()
    }

    /**
     * The regex is rebuilt on every accept call.
     */
    private class ConfigIdFileFilter(private val configId: String) : FilenameFilter {
        override fun accept(dir: File, name: String): Boolean {
            return Regex("^Nearx_${configId}@\\d+$").containsMatchIn(name)
        }
    }

    /**
     * delete the data of the other conditions for productId
     */
    fun deleteOtherConditions() {
        // 1) dir
        configDir.listFiles()
            .filter { it.name.startsWith("Nearx") && it.name != conditionsTag }
            .forEach {
                log("delete other conditions file source: $it")
                deleteRecursively(it)
            }
        // 2) database
        val regex = Regex("${"Nearx_$productKey"}_\\S+@\\d+$")
        // Keeps databases of the same product whose names do not start with this store's
        // filePrefix, which means databases of other condition sets.
        context.databaseList()
            .toMutableList()
            .filter {
                it.contains(regex)
                        && !it.contains(Regex("^" + filePrefix + "\\S+@\\d+$"))
            }
            .forEach {
                log("delete other conditions data source: $it")
                context.deleteDatabase(it)
            }
        // 3) shared_prefs
        sharedPreferenceDir?.let {
            // Other condition sets share the product head of the preference name, and only this
            // store's own file is excluded.
            val others =
                it.listFiles { _, name ->
                    name.startsWith("CloudConfig@Nearx_${r.L(productKey)}_")
                            && name != "$spFileName.xml"
                }
            if (others != null) {
                for (sp in others) {
                    log("delete other condition sharedPreference.." + sp)
                    val spPath = sp.name.split(".")[0]
                    // Clearing through the Context instance and committing synchronously empties
                    // any cached in-memory copy before the file is removed.
                    val spEditor = context.getSharedPreferences(spPath, Context.MODE_PRIVATE).edit()
                    spEditor.clear()
                    spEditor.commit()
                    sp.delete()
                }
            }
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory.
     */
    private fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.forEach {
                deleteRecursively(it)
            }
        }
        file.delete()
    }

    // 筛选ConfigInfo中的configId, 获取ConfigInfo的列表
    // 删除保存的过期版本config, 清理本地过期的数据文件, 如果单次中遇到同configId的两个不同版本文件, 只加载最新版本, 并将过期版本删除
    fun listCachedConfigs(): List<ConfigInfo> {

        val configs = mutableListOf<ConfigInfo>()

        // 1) collect the local cached fileType config
        fileConfigDir.listFiles(DataSourceFileFilter)?.forEach {
            log(">> local cached fileConfig is $it")
            // A plain file counts as type 2 and a directory as type 3.
            val type = if (it.isFile) 2 else 3
            collectConfigFile(type, configs, it)
        }
        // 2) collect the local cached dbType config
        context.databaseList()
            .filter {
                // Only databases of the current condition set are taken.
                it.contains(Regex("^" + filePrefix + "\\S+@\\d+$"))
            }
            .forEach { path ->
                log(">> local cached database is $path")
                collectConfigFile(1, configs, File(path))
            }

        // A newer version is inserted at index 0, ahead of the stale entry for the same id. For
        // example, abc@2 is found first and then abc@5, so distinctBy keeps the entry with version
        // 5.
        return configs.distinctBy {
            it.configId
        }
    }

    private fun collectConfigFile(
        type: Int,
        configs: MutableList<ConfigInfo>,
        file: File
    ) {
        // The name prefix is stripped and the rest split at "@". For example, "Nearx_abc@5"
        // becomes ["abc", "5"], and a non-numeric version becomes 0.
        val fullConfigId = file.name.substring(
            when (type) {
                2, 3 -> "Nearx_"
                else -> filePrefix
            }.length
        ).split("@")
        val configId = fullConfigId.first()
        val version = fullConfigId.last().toIntOrNull() ?: 0
        val configInfo = configs.find {
            it.configId == configId
        }
        if (configInfo == null) {
            configs.add(ConfigInfo(configId, type, version))
            return
        }
        // When the new version is higher, the older copy's path is rebuilt from the stored version
        // and that copy is deleted. For databases only the file name is passed to deleteDatabase.
        if (configInfo.version < version) {
            // determine with the latest version
            val delFile = File(buildConfigPath(configId, configInfo.version, type))
            when (type) {
                1 -> {
                    context.deleteDatabase(delFile.name)
                }
                else -> {
                    deleteRecursively(delFile)
                }
            }
            log("delete old data source($type): $delFile")
            configs.add(0, ConfigInfo(configId, type, version))
            return
        }
        // When the version is equal or lower, the file just scanned is deleted and the existing
        // entry is kept.
        log("delete old data source($type): $configInfo")
        when (type) {
            1 -> {
                context.deleteDatabase(file.name)
            }
            else -> {
                deleteRecursively(file)
            }
        }
    }


    /**
     * Returns 0 if no version was ever saved or if removeOldData removed it.
     */
    fun getConfigVersion(configId: String): Int = spConfig.getInt(configId, 0)

    /**
     * All store messages go to the logger's error level with the tag "DirData". Nothing is logged
     * when the logger is null.
     */
    private fun log(log: String) {
        logger?.e("DirData", log)
    }
}
