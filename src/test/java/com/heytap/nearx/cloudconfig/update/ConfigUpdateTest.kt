/*
 * Runs ConfigUpdateManager.checkUpdate against StandInServer serving configDir. The ConfigStore's
 * retry policy records reasons in failures, and a listener logs state calls as strings in events.
 * check() builds a fresh manager each time and asks for every id at its stored version, so results
 * show up as files under the store's paths, saved versions and logged events. The later tests call
 * ConfigStore's cache listing and cleanup directly, and the last one checks the process-name and
 * system-property helpers.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.heytap.common.Logger
import com.heytap.net.api.HttpClient
import com.heytap.nearx.cloudconfig.Fixtures
import com.heytap.nearx.cloudconfig.api.ConfigLogic
import com.heytap.nearx.cloudconfig.api.ConfigStateListener
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.process.ProcessUtils
import com.heytap.nearx.cloudconfig.process.SystemPropertyReader
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ConfigUpdateTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val configDir: File = Files.createTempDirectory("configs").toFile()
    private val server = StandInServer(configDir).start()
    private val events = mutableListOf<String>()
    private val failures = mutableListOf<String>()
    /**
     * Uses product p1, the same product the check requests name.
     */
    private val store = ConfigStore(context, "p1", "", "c1", null, object : RetryPolicy {
        override fun recordFailure(reason: String) {
            failures.add(reason)
        }
    })
    /**
     * Loading progress is ignored; the other calls log the id with their step or version.
     */
    private val listener = object : ConfigStateListener {
        override fun onConfigLoadFailed(configType: Int, configId: String, step: Int, e: Throwable?) {
            events.add("failed $configId $step")
        }
        override fun onConfigVersionChecking(configId: String) {
            events.add("checking $configId")
        }
        override fun onConfigLoading(configId: String, step: Int) {}
        override fun onConfigNewVersion(configType: Int, configId: String, version: Int) {
            events.add("new $configId $version")
        }
        override fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String) {
            events.add("updated $configId $version")
        }
    }

    private fun manager(url: String = server.baseUrl, key: String = Fixtures.KEY) = ConfigUpdateManager(
        store, Logger(), listener, HttpClient.DEFAULT, CheckUpdateRequest(HttpClient.DEFAULT, url, "p1"), key,
        object : ConfigLogic {
            // Rethrowing makes an unexpected exception fail the test instead of being absorbed.
            override fun onUnexpectedException(msg: String, throwable: Throwable) = throw throwable
        })

    /**
     * A config that was never saved reads version 0 from the store.
     */
    private fun check(vararg ids: String, url: String = server.baseUrl, key: String = Fixtures.KEY) =
        manager(url, key).checkUpdate(context, ids.map { CheckUpdateConfigItem(it, store.getConfigVersion(it)) })

    @After
    fun stop() = server.stop()

    @Test
    fun updatesDatabaseAndFileConfigs() {
        // One config of each type: database 1, plain file 2 and zip 3.
        Fixtures.database(File(configDir, "rules@2.1"), listOf("a", "1"))
        File(configDir, "notes@3.2").writeText("hello")
        ZipOutputStream(File(configDir, "tap@1.3").outputStream()).use {
            it.putNextEntry(ZipEntry("plugins/a.apk"))
            it.write("apk".toByteArray())
        }

        check("rules", "notes", "tap")

        assertTrue(File(store.buildConfigPath("rules", 2, 1)).exists())
        assertEquals("hello", File(store.buildConfigPath("notes", 3, 2)).readText())
        // The zip is unpacked into a directory at the store's path, keeping each entry's path
        // inside it.
        assertEquals("apk", File(store.buildConfigPath("tap", 1, 3), "plugins/a.apk").readText())
        assertEquals(2, store.getConfigVersion("rules"))
        assertEquals(3, store.getConfigVersion("notes"))
        assertEquals(3, store.getProductVersion())
        assertTrue(store.isDataSourceReady("rules", 1))
        assertTrue(events.containsAll(listOf("checking rules", "new rules 2", "updated rules 2", "updated notes 3")))
    }

    @Test
    fun serverCodesGiveTheirCallbacks() {
        // The server offers gone at -1, off at 0 and old at 1; missing is not served at all.
        File(configDir, "gone@-1.2").writeText("")
        File(configDir, "off@0.1").writeText("")
        File(configDir, "old@1.2").writeText("x")
        // A cached copy of gone, which version -1 is expected to delete.
        val cached = File(store.buildConfigPath("gone", 1, 2)).apply { writeText("cached") }
        store.saveConfigVersion("gone", 1)
        // Stored version 5 is newer than the 1 served, which is reported as failure step -5.
        store.saveConfigVersion("old", 5)

        check("gone", "missing", "off", "old")

        assertFalse(cached.exists())
        // Version -1 deletes the cached file, resets the stored version to 0 and still reports an
        // update.
        assertEquals(0, store.getConfigVersion("gone"))
        assertTrue(events.containsAll(listOf("updated gone -1", "failed missing -2", "failed off -3", "failed old -5")))
    }

    @Test
    fun failedRequestAndBadSignature() {
        File(configDir, "notes@3.2").writeText("hello")
        // A different key makes the signature check fail: nothing is saved, the load fails at step
        // 1 and a failure reason is recorded.
        check("notes", key = "other-key")
        assertEquals(0, store.getConfigVersion("notes"))
        assertTrue(events.contains("failed notes 1"))
        assertTrue(failures.isNotEmpty())

        failures.clear()
        server.stop()
        // A stopped server and an address that is not a URL each record one failure, and the
        // request failure is reported as step -101.
        check("notes")
        check("notes", url = "no address")
        assertEquals(2, failures.size)
        assertTrue(events.contains("failed notes -101"))
    }

    @Test
    fun cachedListingKeepsNewestAndDeletesOlder() {
        val old = File(store.buildConfigPath("a", 1, 2)).apply { writeText("1") }
        File(store.buildConfigPath("a", 2, 2)).writeText("2")
        // Database configs need their parent directory made first.
        Fixtures.database(File(store.buildConfigPath("d", 1, 1)).apply { parentFile!!.mkdirs() })
        Fixtures.database(File(store.buildConfigPath("d", 4, 1)))
        val oldDir = File(store.buildConfigPath("z", 1, 3)).apply { mkdirs(); File(this, "f").writeText("1") }
        File(store.buildConfigPath("z", 3, 3)).apply { mkdirs(); File(this, "f").writeText("3") }

        // Listing keeps the highest version of each id and deletes older files, databases and
        // directories alike.
        val configs = store.listCachedConfigs()

        // ConfigInfo takes id, type and version, so d is type 1 at version 4.
        assertEquals(setOf(ConfigInfo("a", 2, 2), ConfigInfo("d", 1, 4), ConfigInfo("z", 3, 3)), configs.toSet())
        assertFalse(old.exists())
        assertFalse(oldDir.exists())
        assertFalse(File(store.buildConfigPath("d", 1, 1)).exists())
    }

    @Test
    fun removeOldDataAndOtherConditions() {
        val file = File(store.buildConfigPath("a", 2, 2)).apply { writeText("2") }
        store.saveConfigVersion("a", 2)
        // Removing data deletes the given file and resets the stored version to 0.
        store.removeOldData("a", 2, file)
        assertFalse(file.exists())
        assertEquals(0, store.getConfigVersion("a"))

        // A store that differs only in its fourth argument and so has its own paths.
        val other = ConfigStore(context, "p1", "", "c2", null, store.retryPolicy)
        val otherFile = File(other.buildConfigPath("b", 1, 2)).apply { writeText("1") }
        val otherDb = Fixtures.database(File(other.buildConfigPath("e", 1, 1)).apply { parentFile!!.mkdirs() })
        val mine = Fixtures.database(File(store.buildConfigPath("e", 1, 1)))
        // The other store's files and databases are deleted, while this store's own database
        // stays.
        store.deleteOtherConditions()
        assertFalse(otherFile.exists())
        assertFalse(otherDb.exists())
        assertTrue(mine.exists())
    }

    @Test
    fun processNameAndSystemProperty() {
        assertEquals(context.packageName, ProcessUtils.getProcessName(context))
        // Sets the property through android.os.SystemProperties by reflection.
        Class.forName("android.os.SystemProperties").getMethod("set", String::class.java, String::class.java)
            .invoke(null, "debug.cloudconfig.test", "true")
        // "true" reads as true; an unset property reads as false.
        assertTrue(SystemPropertyReader.getBooleanProperty("debug.cloudconfig.test"))
        assertFalse(SystemPropertyReader.getBooleanProperty("debug.cloudconfig.unset"))
    }
}
