package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.annotations.DataColumn
import com.heytap.nearx.cloudconfig.api.ServiceCodeProvider
import com.heytap.nearx.cloudconfig.observable.Observable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A row read as Rule takes name from the first column and weight from the second; a weight that is
 * not a number leaves -1, as the "[c:-1]" emission shows.
 */
class Rule {
    @DataColumn(1)
    var name: String = ""
    @DataColumn(2)
    var weight: Int = -1

    /**
     * name:weight is what every string assertion compares.
     */
    override fun toString() = "$name:$weight"
}

/**
 * Queried as the "rules" config. find returns fallback when no row matches, and query keys that
 * are not columns are ignored, as the "unknown" key shows.
 */
interface RuleService {
    fun all(): List<Rule>
    fun watch(): Observable<List<Rule>>
    fun watchWhere(query: Map<String, String>): Observable<List<Rule>>
    fun find(query: Map<String, String>, fallback: Rule): Rule
}

/**
 * Shares one config id with RuleService in servicesSharingOneConfigLoadItOnce.
 */
interface SharedRuleService {
    fun all(): List<Rule>
}

/** A service with no ServiceCodeProvider: its config id is its simple name. */
interface NoteService {
    /**
     * Returns the file of a plain-file config.
     */
    fun note(): File?
}

@RunWith(RobolectricTestRunner::class)
class CloudConfigTest {
    /**
     * A new directory and server for each test instance.
     */
    private val configDir: File = Files.createTempDirectory("configs").toFile()
    private val server = StandInServer(configDir).start()

    private fun build(localFirst: Boolean = false, url: String = server.baseUrl, configId: String = "rules",
                      services: Array<Class<*>> = arrayOf(RuleService::class.java)): CloudConfig {
        Fixtures.KEY
        // Set before build so the new CloudConfig asks this server.
        System.setProperty("cloudconfig.server.release", url)
        return CloudConfig.Builder().setProductId("p2").setArea("CN")
            .setServiceCodeProvider(object : ServiceCodeProvider {
                // Every registered service maps to configId with type 1, the type the database
                // configs use.
                override fun configInfo(service: Class<*>) = configId to 1
            }, *services)
            .build(RuntimeEnvironment.getApplication()).apply { isLocalFirst = localFirst }
    }

    /**
     * Waits up to 10 seconds; if nothing arrives, the test ends in a null-pointer failure.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS)!!

    @After
    fun stop() = server.stop()

    @Test
    fun serviceReadsRowsAndEmitsAgainAfterUpdate() {
        Fixtures.database(File(configDir, "rules@1.1"), listOf("a", "1"), listOf("b", "2"))
        val cloudConfig = build()
        val service = cloudConfig.create(RuleService::class.java)
        val emitted = LinkedBlockingQueue<String>()
        service.watch().subscribeNext { emitted.add(it.toString()) }
        assertEquals("[a:1, b:2]", emitted.next())
        assertEquals("[a:1, b:2]", service.all().toString())
        assertEquals("b:2", service.find(mapOf("name" to "b", "unknown" to "x"), Rule()).toString())
        assertEquals("none:0", service.find(mapOf("name" to "zzz"), Rule().apply { name = "none"; weight = 0 }).toString())
        // A later call of the same method does not change what an earlier one queries.
        val named = LinkedBlockingQueue<String>()
        service.watchWhere(mapOf("name" to "a")).subscribeNext { named.add(it?.toString() ?: "none") }
        assertEquals("[a:1]", named.next())
        service.watchWhere(mapOf("name" to "b")).subscribeNext {}
        // The a query receives another emission after the b query subscribes, and it still holds
        // only a's row.
        assertEquals("[a:1]", named.next())

        // Version 2 holds a weight that is not a number.
        Fixtures.database(File(configDir, "rules@2.1"), listOf("c", "not a number"))
        cloudConfig.notifyUpdate(2)
        assertEquals("[c:-1]", emitted.next())
        // Waits for the fetch to end before the product version can read as 2.
        while (cloudConfig.isFetching) Thread.sleep(10)
        assertEquals("p2" to 2, cloudConfig.productVersion())
    }

    @Test
    fun localFirstFiresOnCachedDataWithoutWaitingForTheCheck() {
        Fixtures.database(File(configDir, "rules@1.1"), listOf("a", "1"))
        val first = LinkedBlockingQueue<String>()
        // The first start downloads version 1 into the cache.
        build().create(RuleService::class.java).watch().subscribeNext { first.add(it.toString()) }
        first.next()
        // The next start finds the cache current: the query waiting for the check still answers.
        val current = LinkedBlockingQueue<String>()
        build().create(RuleService::class.java).watch().subscribeNext { current.add(it.toString()) }
        assertEquals("[a:1]", current.next())
        // A server that never answers keeps the next starts' checks running.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            server.stop()
            // The socket accepts connections but never answers, so checks against this address
            // stay pending.
            val url = "http://${silent.inetAddress.hostAddress}:${silent.localPort}"
            val waiting = LinkedBlockingQueue<String>()
            build(url = url).create(RuleService::class.java).watch().subscribeNext { waiting.add(it.toString()) }
            val localFirst = LinkedBlockingQueue<String>()
            // With isLocalFirst set, the cached rows arrive while the check still waits; without
            // it, nothing arrives within a second.
            build(localFirst = true, url = url).create(RuleService::class.java).watch().subscribeNext { localFirst.add(it.toString()) }
            assertEquals("[a:1]", localFirst.next())
            assertNull(waiting.poll(1, TimeUnit.SECONDS))
        }
    }

    @Test
    fun fileConfigReachesObserversOncePerFile() {
        // Suffix 2 marks a plain-file config; NoteService has no provider, so its id is its simple
        // name.
        File(configDir, "NoteService@1.2").writeText("first")
        val cloudConfig = build()
        val files = LinkedBlockingQueue<String>()
        cloudConfig.observeFile("NoteService").subscribeNext { files.add(it.readText()) }
        assertEquals("first", files.next())
        assertEquals("first", cloudConfig.create(NoteService::class.java).note()!!.readText())

        File(configDir, "NoteService@2.2").writeText("second")
        // The new file reaches the observer once; a second check with nothing new emits nothing.
        cloudConfig.checkUpdate()
        assertEquals("second", files.next())
        cloudConfig.checkUpdate()
        assertNull(files.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun servicesSharingOneConfigLoadItOnce() {
        Fixtures.database(File(configDir, "shared@5.1"), listOf("s", "5"))
        val cloudConfig = build(configId = "shared", services = arrayOf(RuleService::class.java, SharedRuleService::class.java))
        // Waits until loading ends, then expects state 101 and error code 0 on the single trace
        // both services use.
        while (cloudConfig.isFetching) Thread.sleep(10)
        assertEquals(101 to 0, cloudConfig.trace("shared").let { it.state to it.errorCode })
        assertEquals("[s:5]", cloudConfig.create(RuleService::class.java).all().toString())
        assertEquals("[s:5]", cloudConfig.create(SharedRuleService::class.java).all().toString())
    }
}
