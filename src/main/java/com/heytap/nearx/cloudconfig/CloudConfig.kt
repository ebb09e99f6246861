/*
 * Keeps a product's configs current and serves them. dirConfig gives the cached configs and
 * product version, stateTracker keeps a trace per config, and updateManager runs update checks
 * against the server named by a system property. Builder.build constructs the object and calls
 * start. create returns dynamic proxies whose calls run through a ServiceMethod cached per Method,
 * while observeFile and newEntityProvider attach providers that follow a config's trace. Checks
 * run on TaskExecutor.Dispatcher, and the fetching counter tracks how many are in flight.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import com.bytedance.embedapplog.r
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.net.api.HttpClient
import com.heytap.nearx.cloudconfig.api.ConfigLogic
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.ServiceCodeProvider
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.cloudconfig.bean.BuildInfo
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.TaskExecutor
import com.heytap.nearx.cloudconfig.query.ConfigStateTracker
import com.heytap.nearx.cloudconfig.query.CoreEntityConverter
import com.heytap.nearx.cloudconfig.query.CoreEntityDatabase
import com.heytap.nearx.cloudconfig.query.EntityResultAdapter
import com.heytap.nearx.cloudconfig.query.FileProvider
import com.heytap.nearx.cloudconfig.query.FileService
import com.heytap.nearx.cloudconfig.query.ServiceMethod
import com.heytap.nearx.cloudconfig.query.TapManifestStore
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.update.CheckUpdateRequest
import com.heytap.nearx.cloudconfig.update.ConfigCallback
import com.heytap.nearx.cloudconfig.update.ConfigStore
import com.heytap.nearx.cloudconfig.update.ConfigUpdateManager
import java.io.File
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A product's configs: keeps them up to date from the config server and serves them through
 * service interfaces ([create]).
 *
 * Settings (JVM system properties): the config server's address "cloudconfig.server.release" or
 * "cloudconfig.server.test" (by [Env]), and the key config files are signed with,
 * "cloudconfig.sign.key".
 */
class CloudConfig private constructor(
    context: Context,
    val productId: String,
    env: Env,
    conditions: String,
    val logger: Logger,
    private val statisticHandler: StatisticHandler?,
    private val sampleRatio: Int,
    private val exceptionHandler: ConfigLogic?,
    httpClient: HttpClient,
    private val serviceCodeProviders: Map<Class<*>, ServiceCodeProvider>
) : ConfigLogic, ConfigCallback {

    /**
     * The application context is kept when there is one, so this long-lived object does not hold a
     * shorter-lived context such as an Activity.
     */
    val context: Context = context.applicationContext ?: context

    /** Queries answer from local data at once, before the update check ends. */
    @Volatile
    var isLocalFirst = false

    private val fetching = AtomicInteger()
    /**
     * A counter, not a flag, because checks can overlap: with two started and one finished, it is
     * still true.
     */
    val isFetching: Boolean get() = fetching.get() > 0

    /**
     * callbackProvider and converter take the first factory that answers, so list order decides
     * once more factories are added.
     */
    private val adapterFactories = listOf(EntityResultAdapter.getDefaultAdapter())
    private val converterFactories = listOf(CoreEntityConverter.FACTORY)
    /**
     * Each interface method's ServiceMethod is built once and reused for later calls.
     */
    private val serviceMethods = ConcurrentHashMap<java.lang.reflect.Method, ServiceMethod<Any, Any>>()

    private val dirConfig = ConfigStore(this.context, productId, "", conditions, logger, object : RetryPolicy {
        override fun recordFailure(reason: String) = logger.w(TAG, "update check failed at $reason")
    })
    /**
     * dirConfig, stateTracker and updateManager each use the ones declared above them, so their
     * order must stay.
     */
    private val stateTracker = ConfigStateTracker(this, dirConfig, logger)
    /**
     * Example: Env.TEST reads cloudconfig.server.test; an unset address or sign key becomes an
     * empty string.
     */
    private val updateManager = ConfigUpdateManager(
        dirConfig, logger, stateTracker, httpClient,
        CheckUpdateRequest(httpClient, System.getProperty("cloudconfig.server." + env.name.lowercase()) ?: "", productId),
        System.getProperty("cloudconfig.sign.key") ?: "", this
    )
    val fileService = FileService(this, logger)

    /**
     * Preloaded ids and cached configs with their versions reach the tracker first, so the check
     * that follows already sees them when it asks which ids to check.
     */
    private fun start() {
        stateTracker.preloadConfigs(serviceCodeProviders.map { (service, provider) -> provider.configInfo(service).first }
            .filter { it.isNotEmpty() })
        stateTracker.onCacheConfigsLoaded(dirConfig.listCachedConfigs().map { ConfigData(it.configId, it.configType, it.version) })
        checkUpdate()
    }

    /** Checks every known config for a newer version, off the caller's thread. */
    fun checkUpdate() = checkUpdate(stateTracker.getUnpreloadConfigIds())

    private fun checkUpdate(configIds: List<String>) {
        // Counting before dispatch makes isFetching true as soon as the call returns; the finally
        // keeps a throwing task from leaving the count stuck above 0.
        fetching.incrementAndGet()
        TaskExecutor.Dispatcher.execute {
            try {
                updateManager.updateTask(context, configIds).run()
            } finally {
                fetching.decrementAndGet()
            }
        }
    }

    /** The server announced product version [version]: check when it is newer than ours. */
    fun notifyUpdate(version: Int) {
        // Example: ours at 3 and the server's at 4 starts a check; 3 or lower does nothing.
        if (version > dirConfig.getProductVersion()) checkUpdate()
    }

    fun productVersion(): Pair<String, Int> = productId to dirConfig.getProductVersion()

    fun trace(configId: String): ConfigTrace = stateTracker.getOrCreateTrace(configId)

    /** Makes [configId] known (of [type] when given); a config new to this product is checked. */
    private fun track(configId: String, type: Int): ConfigTrace {
        // Checked before the trace is fetched; an id not in the tracker's list gets a check of its
        // own.
        val known = configId in stateTracker.getUnpreloadConfigIds()
        return trace(configId).also {
            // A type is set only while the trace has none (0) and a positive one is given, so the
            // -1 from configInfo leaves it alone.
            if (it.configType == 0 && type > 0) it.configType = type
            if (!known) checkUpdate(listOf(configId))
        }
    }

    /** A service's config: the one its ServiceCodeProvider names, else the service's simple name. */
    private fun configInfo(service: Class<*>): Pair<String, Int> =
        serviceCodeProviders[service]?.configInfo(service)?.takeIf { it.first.isNotEmpty() } ?: (service.simpleName to -1)

    /**
     * Returns a proxy for the interface service. Methods declared by Object, such as toString and
     * equals, run on this CloudConfig. Every other call goes through the method's cached
     * ServiceMethod with args, which are empty when there are none. Creating also tracks the
     * config, so a new one is checked at once.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T {
        // Example: interface Foo with no provider, or with one giving an empty id, maps to config
        // Foo with type -1.
        val (configId, type) = configInfo(service)
        track(configId, type)
        return Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            if (method.declaringClass == Any::class.java) {
                method.invoke(this, *args.orEmpty())
            } else {
                serviceMethods.getOrPut(method) {
                    ServiceMethod.Builder.create(this, method, MethodParams.of(configId, method))
                }.invoke(args.orEmpty())
            }
        } as T
    }

    /** Each new file of a file config. */
    fun observeFile(configId: String): Observable<File> {
        // Tracks the id as a file config (type 2) and registers a FileProvider with fileService
        // before observing.
        newEntityProvider(this, track(configId, 2).configId, 2)
        return fileService.observe(configId)
    }

    /**
     * Throws IllegalArgumentException when no factory gives an adapter; converter instead returns
     * null.
     */
    fun callbackProvider(returnType: Type, annotations: Array<Annotation>): EntityAdapter<*, *> =
        adapterFactories.firstNotNullOfOrNull { it.get(returnType, annotations, this) }
            ?: throw IllegalArgumentException("no adapter for $returnType")

    fun converter(type: Type, annotations: Array<Annotation>): Converter<*, *>? =
        converterFactories.firstNotNullOfOrNull { it.create<Any>(type, annotations, this) }

    override fun onUnexpectedException(msg: String, throwable: Throwable) {
        logger.e(TAG, msg, throwable)
        exceptionHandler?.onUnexpectedException(msg, throwable)
    }

    /** Hands [sampleRatio] percent of events to the statistic handler. */
    override fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        // nextInt(100) gives 0 to 99, so sampleRatio 30 passes about 30 percent of events, 0
        // passes none and 100 passes all.
        if (statisticHandler != null && Random().nextInt(100) < sampleRatio) {
            statisticHandler.recordCustomEvent(context, categoryId, eventId, map)
        }
    }

    override fun onError(e: Throwable) = logger.w(TAG, "config failed: $e")

    override fun onConfigNewVersion(configId: String, configType: Int, version: Int) =
        logger.i(TAG, "config $configId($configType) has version $version")

    override fun onConfigUpdated(configData: ConfigData) = logger.i(TAG, "config updated: $configData")

    companion object {
        private const val TAG = "CloudConfig"

        /** The provider of a config's type (1 database, 2 file, 3 directory); it follows the config's updates. */
        fun newEntityProvider(cloudConfig: CloudConfig, configId: String, configType: Int): EntityProvider<*> {
            val trace = cloudConfig.trace(configId)
            // Types 2 and 3 also register with fileService; any other type, 1 included, gets the
            // database provider.
            val provider: EntityProvider<*> = when (configType) {
                2 -> FileProvider(trace).also { cloudConfig.fileService.registerProvider(it) }
                3 -> TapManifestStore(trace).also { cloudConfig.fileService.registerProvider(it) }
                else -> CoreEntityDatabase(cloudConfig.context, trace)
            }
            // Each change the trace reports, when the r.X check on it holds, hands the provider
            // the trace's current version and path.
            trace.registerObserver { if (r.X(it)) provider.onConfigChanged(configId, trace.configVersion, trace.configPath) }
            return provider
        }
    }

    class Builder {
        private var area = ""
        private var productId = ""
        private var env = Env.RELEASE
        private var logLevel = LogLevel.LEVEL_WARNING
        /**
         * The conditions string joins area, channel id and build number with _; without build
         * info, area CN gives CN_null_null.
         */
        private var buildInfo: BuildInfo? = null
        private var statisticHandler: StatisticHandler? = null
        /**
         * 0 by default, so no events reach a statistic handler until setStatisticHandler sets a
         * ratio.
         */
        private var sampleRatio = 0
        private var exceptionHandler: ConfigLogic? = null
        private var httpClient: HttpClient = HttpClient.DEFAULT
        /**
         * build copies this map, so later Builder calls do not reach a built CloudConfig.
         */
        private val serviceCodeProviders = mutableMapOf<Class<*>, ServiceCodeProvider>()

        fun setArea(area: String) = apply { this.area = area }
        fun setProductId(productId: String) = apply { this.productId = productId }
        fun setEnv(env: Env) = apply { this.env = env }
        fun setLogLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }
        fun setBuildInfo(buildInfo: BuildInfo) = apply { this.buildInfo = buildInfo }
        fun setStatisticHandler(handler: StatisticHandler, sampleRatio: Int) = apply {
            this.statisticHandler = handler
            this.sampleRatio = sampleRatio
        }
        fun setExceptionHandler(handler: ConfigLogic) = apply { this.exceptionHandler = handler }
        fun setHttpClient(httpClient: HttpClient) = apply { this.httpClient = httpClient }
        /**
         * Each listed service maps to the provider; a later call for the same service replaces it.
         */
        fun setServiceCodeProvider(provider: ServiceCodeProvider, vararg services: Class<*>) = apply {
            services.forEach { serviceCodeProviders[it] = provider }
        }

        /** Sets up the store, the state tracker and the update path, loads the cached configs and checks for updates. */
        fun build(context: Context): CloudConfig = CloudConfig(
            context, productId, env, listOf(area, buildInfo?.channelId, buildInfo?.builderNum).joinToString("_"),
            Logger(logLevel), statisticHandler, sampleRatio, exceptionHandler, httpClient, serviceCodeProviders.toMap()
        ).apply { start() }
    }
}
