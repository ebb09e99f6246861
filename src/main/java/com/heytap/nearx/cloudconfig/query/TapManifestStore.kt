/*
 * Serves the TapManifest stored in the directory at configTrace.configPath, and tells a registered
 * listener about that directory. onConfigChanged and setFileListener both push configId and the
 * current directory to the listener, while queryManifests reads from it. A known error code yields
 * a placeholder manifest. Otherwise the TapManifest file is decoded and its plugins are given the
 * paths of sibling files.
 */
package com.heytap.nearx.cloudconfig.query

import com.bytedance.embedapplog.r
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.bean.TapManifest
import java.io.File

class TapManifestStore(private val configTrace: ConfigTrace) : EntityObjectProvider<TapManifest> {

	private val configId: String = configTrace.configId
	private var file: File = File(configTrace.configPath)
	private var fileListener: ((String, File) -> Unit)? = null

	override fun onConfigChanged(configId: String, status: Int, path: String) {
		// Re-reads configTrace.configPath instead of using the path argument, and notifies only
		// for this store's config id when that location exists.
		val file = File(configTrace.configPath)
		if (configTrace.configId == configId && file.exists()) {
			this.file = file
			fileListener?.invoke(this.configId, this.file)
		}

	}

	fun setFileListener(fileListener: (String, File) -> Unit) {
		// Registering the same listener again does nothing, so it is not called twice for one
		// registration.
		if (this.fileListener != fileListener) {
			this.fileListener = fileListener
			if (r.D(configTrace.state) || r.c0(configTrace.state)) {
				this.fileListener?.invoke(configId, file)
			}
		}
	}

	override fun queryEntity(queryParams: EntityQueryParams): Any? = queryManifests(queryParams)

	fun queryManifests(queryParams: EntityQueryParams): List<TapManifest> {
		val tapManifestList = mutableListOf<TapManifest>()
		val pluginFileMap: MutableMap<String, String> = mutableMapOf()
		val pluginList = mutableListOf<PluginInfo>()

		// Codes -8 and -1 keep the current configVersion, while -3 puts -2 and -2 puts -3 in that
		// slot. The last value is 2 for -2 and 1 otherwise. None of them carry plugins.
		when (configTrace.errorCode) {
			-8 -> {
				TapManifest(configId,
						configTrace.configVersion,
						emptyList(),
						null,
						false,
						1).run {
					tapManifestList.add(this)
				}
			}
			-3 -> {
				TapManifest(configId,
						-2,
						emptyList(),
						null,
						false,
						1).run {
					tapManifestList.add(this)
				}
			}
			-2 -> {
				TapManifest(configId,
						-3,
						emptyList(),
						null,
						false,
						2).run {
					tapManifestList.add(this)
				}
			}
			-1 -> {
				TapManifest(configId,
						configTrace.configVersion,
						emptyList(),
						null,
						false,
						1).run {
					tapManifestList.add(this)
				}
			}

		}

		// 存在异常状态时直接返回
		if (tapManifestList.isNotEmpty()) return tapManifestList

		if (file.exists() && file.isDirectory) {
			file.listFiles()?.forEach {
				// Files other than TapManifest are kept by name for plugin path lookup.
				if (it.name == "TapManifest"){
					val byteArray = it.readBytes()
					if (it.canRead() && byteArray.isNotEmpty()){
						tapManifestList.add(TapManifest.ADAPTER.decode(byteArray))
					}
				}else{
					pluginFileMap[it.name] = it.absolutePath
				}
			}

			// Without a TapManifest file the directory holds no manifest: the default one is given.
			if (tapManifestList.isEmpty()) return listOf(TapManifest())

			// 使用最后一个匹配到的插件文件路径
			// A plugin with no matching file keeps a null path.
			tapManifestList[0].pluginList.forEach {
				val key = mutableMapOf<String, String>()
				// Any file name that contains the plugin name matches, and the map keeps listFiles
				// order, which File does not define. Example: plugin "foo", with files "foo_1.apk"
				// and "foo_2.apk", gets whichever is listed later.
				pluginFileMap.forEach { entry->
					if (entry.key.contains(it.pluginName!!)){
						key[entry.key] = entry.value
					}
				}

				key.values.lastOrNull().run {
					pluginList.add(it.copy(it.pluginName,
						it.md5,
						it.size,
						this)
					)
				}
			}

			// Only the first manifest is resolved, and it is returned with true and 0 in its last
			// two slots.
			tapManifestList[0] =  tapManifestList[0].copy(
				tapManifestList[0].artifactId,
				tapManifestList[0].artifactVersion,
				pluginList,
				tapManifestList[0].extInfo,
				true,
				0)

			return tapManifestList

		}

		return listOf(TapManifest())
	}
}
