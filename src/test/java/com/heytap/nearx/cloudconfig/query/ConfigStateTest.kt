/*
 * Drives ConfigStateTracker through the calls an update would make, and checks the trace states
 * and callbacks it produces. It then checks that CoreEntityDatabase and TapManifestStore read
 * according to a ConfigTrace's path and state. The tracker shares store with the tests, so
 * versions it saves can be read back. Its callback appends one string per call to calls, so their
 * order can be asserted.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.Fixtures
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.update.ConfigCallback
import com.heytap.nearx.cloudconfig.update.ConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigStateTest {
    /**
     * The retry policy ignores failures.
     */
    private val store = ConfigStore(RuntimeEnvironment.getApplication(), "p3", "", "c", null, object : RetryPolicy {
        override fun recordFailure(reason: String) {}
    })
    private val calls = mutableListOf<String>()
    private val tracker = ConfigStateTracker(object : ConfigCallback {
        override fun onError(e: Throwable) {
            calls.add("error")
        }
        override fun onConfigNewVersion(configId: String, configType: Int, version: Int) {
            calls.add("new $configId $version")
        }
        override fun onConfigUpdated(configData: ConfigData) {
            calls.add("updated $configData")
        }
    }, store, Logger())

    @Test
    fun tracesThroughCheckDownloadAndFailure() {
        // Preloading a before its cache entry loads marks the trace isPreload and sets its path
        // from buildConfigPath.
        tracker.preloadConfigs(listOf("a"))
        tracker.onCacheConfigsLoaded(listOf(ConfigData("a", 1, 1)))
        val trace = tracker.getOrCreateTrace("a")
        assertTrue(trace.isPreload)
        assertEquals(store.buildConfigPath("a", 1, 1), trace.configPath)
        val states = mutableListOf(trace.state)
        // The list starts with the current state and gains each later one.
        trace.registerObserver { states.add(it) }

        tracker.onConfigVersionChecking("a")
        tracker.onConfigNewVersion(1, "a", 2)
        tracker.onConfigUpdated(1, "a", 2, "/data/a@2")
        // Checking, new version and updated give 10, 20 and 101 after the starting 1; the update
        // also saves version 2 and the new path.
        assertEquals(listOf(1, 10, 20, 101), states)
        assertEquals(2, store.getConfigVersion("a"))
        assertEquals("/data/a@2", trace.configPath)

        tracker.onConfigVersionChecking("b")
        // A load failure for b sets state 200, keeps -101 as errorCode and triggers one error
        // callback.
        tracker.onConfigLoadFailed(0, "b", -101, null)
        val failed = tracker.getOrCreateTrace("b")
        assertEquals(200, failed.state)
        assertEquals(-101, failed.errorCode)
        assertEquals(listOf("new a 2", "updated ConfigData(configId=a, configType=1, configVersion=2)", "error"), calls)
        assertEquals(listOf("a", "b"), tracker.getUnpreloadConfigIds())

        // Asset configs mark b as hardcoded and copy its type and version from ConfigData.
        tracker.onAssetConfigsLoaded(listOf(ConfigData("b", 2, 1)))
        assertTrue(failed.isHardcode)
        assertEquals(listOf(2, 1), listOf(failed.configType, failed.configVersion))
    }

    @Test
    fun databaseQueriesResumeAfterTheStateTurnsValidAgain() {
        // The database file sits at the store's path for type 1, version 1.
        val file = Fixtures.database(File(store.buildConfigPath("db", 1, 1)).apply { parentFile!!.mkdirs() }, listOf("a", "1"))
        val trace = ConfigTrace(store, "db", 1, 1).apply { configPath = file.path; state = 101 }
        val database = CoreEntityDatabase(RuntimeEnvironment.getApplication(), trace)
        val params = EntityQueryParams(CoreEntity::class.java)
        assertEquals(listOf("a"), database.queryEntities(params).map { it.data1 })
        trace.state = 0
        // A trace state other than 101 gives an empty result rather than rows.
        assertEquals(emptyList<CoreEntity>(), database.queryEntities(params))
        trace.state = 101
        // Back at 101 the rows return, so a non-valid state does not leave the database unusable.
        assertEquals(listOf("a"), database.queryEntities(params).map { it.data1 })
    }

    @Test
    fun manifestStoreDecodesManifestAndGivesPlaceholders() {
        val dir = File(store.buildConfigPath("tap", 1, 3)).apply { mkdirs() }
        val manifest = TapManifest("tap", 1, listOf(PluginInfo("pluginA", "md5", 3L), PluginInfo("pluginB", "md5", 4L)), "ext")
        // The manifest is written with TapManifest.ADAPTER, and only pluginA gets an apk file.
        File(dir, "TapManifest").writeBytes(TapManifest.ADAPTER.encode(manifest))
        File(dir, "pluginA_v1.apk").writeText("abc")
        val trace = ConfigTrace(store, "tap", 3, 1).apply { configPath = dir.path }
        val tapStore = TapManifestStore(trace)

        val decoded = tapStore.queryManifests(EntityQueryParams(TapManifest::class.java)).single()
        // pluginA gains the absolute path of its apk, pluginB keeps none, and the decoded manifest
        // is marked valid.
        assertEquals(manifest.copy(pluginList = listOf(PluginInfo("pluginA", "md5", 3L, File(dir, "pluginA_v1.apk").absolutePath),
            PluginInfo("pluginB", "md5", 4L)), isValid = true), decoded)
        // A directory without a TapManifest file gives the default manifest.
        File(dir, "TapManifest").delete()
        assertEquals(TapManifest(), tapStore.queryManifests(EntityQueryParams(TapManifest::class.java)).single())

        // A trace that failed at step -3 yields a placeholder manifest with the id, no plugins and
        // isValid false, instead of the decoded one.
        trace.currentStep = -3
        trace.state = 200
        assertEquals(TapManifest("tap", -2, emptyList(), null, false, 1), tapStore.queryManifests(EntityQueryParams(TapManifest::class.java)).single())
    }
}
