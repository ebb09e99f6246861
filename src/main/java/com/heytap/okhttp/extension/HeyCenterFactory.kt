/*
 * Builds and configures a HeyCenter for an OkHttpClient.Builder from a HeyConfig, or returns null
 * when no config is given. createCenter registers shared services and per-center components, adds
 * the lookup and trace interceptors, hands HTTP DNS initialisation and CloudConfig setup to the
 * dispatcher as tasks, and sets the user agent. Order matters here. IRequestHandler is added
 * before CloudConfigTask is queued because that task looks it up. The same IPSwitcher feeds both
 * the lookup interceptor and the task.
 */
package com.heytap.okhttp.extension

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.device.DefaultDeviceInfoProvider
import com.heytap.common.iface.DeviceInfoProvider
import com.heytap.common.iface.HttpDnsHandler
import com.heytap.common.iinterface.IEnvironment
import com.heytap.common.iinterface.IHttpComponent
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.common.iinterface.IUnexpectedCallback
import com.heytap.common.iinterface.UserAgentHelper
import com.heytap.common.impl.AppInfo
import com.heytap.common.impl.EnvironmentImpl
import com.heytap.httpdns.DnsDao
import com.heytap.httpdns.EnvConfig
import com.heytap.httpdns.HttpDnsManager
import com.heytap.ipswitcher.IPSwitcher
import com.heytap.ipswitcher.IPSwitcherLookupInterceptor
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.trace.TraceInterceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.TapHttpComponent
import com.heytap.nearx.tap.TapRequestHandler
import com.heytap.nearx.tap.TapTraceProvider
import com.heytap.nearx.tap.Version
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.TrackException
import com.heytap.trace.TraceCenter

internal object HeyCenterFactory {

    /**
     * A null config is not an error and yields null. A config without a context fails with
     * IllegalArgumentException, and a null logLevel throws on the !!.
     */
    @JvmStatic
    fun createCenter(builder: OkHttpClient.Builder, config: HeyConfig?): HeyCenter? {
        if (null == config) return null
        require(config.context != null) { "ensure you have set correct application Context !!" }
        val logger = Logger(config.logLevel!!)
        config.logHook?.run {
            logger.setLogHook(this)
        }
        val center = HeyCenter(config.context, logger)
        logger.e("", "config is $config")
        TrackException.initExceptionProcess(
            config.context,
            HttpStatHelper.APP_CODE
        )
        // These go through the static HeyCenter.addService rather than this center's regComponent.
        HeyCenter.addService(IHttpComponent::class.java, TapHttpComponent())
        HeyCenter.addService(IRequestHandler::class.java, TapRequestHandler())
        HeyCenter.addService(IEnvironment::class.java, EnvironmentImpl(config.context, logger))
        center.regComponent(
            DeviceInfoProvider::class.java,
            DefaultDeviceInfoProvider(config.context, logger, config.heyTapId ?: "")
        )
        val appId = if (config.appId.isEmpty()) {
            config.appId
        } else {
            "" + config.appId
        }
        val appInfo = AppInfo(config.context, logger, config.appId)

        // AppInfo supplies the preferences file name, and the same sp is shared by the statistics
        // helper and the HTTP DNS manager.
        val sp = config.context.getSharedPreferences(appInfo.spName(), Context.MODE_PRIVATE)

        val dnsDao = createDnsDao(config, appInfo, center, appId)
        if (config.statConfig.enable) {
            center.regComponent(
                HttpStatHelper::class.java,
                HttpStatHelper(center, config.statConfig, sp)
            )
        }

        // Falls back to HeyCenter.IOExcPool when no thread pool is configured. The DNS init task
        // and CloudConfigTask are both handed to this dispatcher.
        val dispatcher = config.threadPool ?: HeyCenter.IOExcPool
        // traceCenter stays null unless tracing is enabled, and HttpDnsManager receives it either
        // way.
        var traceCenter: TraceCenter? = null

        val ipSwitcher = IPSwitcher.create()
        // The lookup interceptor depends on the switcher flag, but the IPSwitcher is always
        // created because CloudConfigTask takes it regardless.
        if (config.iPv6Config.useIpv6Switcher) {
            center.addLookupInterceptors(IPSwitcherLookupInterceptor(ipSwitcher, center.logger))
        }

        if (config.appTraceConfig.isEnabled()) {
            val tapTrace = TapTraceProvider.create(
                config.cloudProductId,
                logger
            )
            traceCenter = TraceCenter(tapTrace)
            // Any existing TraceInterceptor is removed first, so calling createCenter twice on the
            // same builder still leaves exactly one.
            val itor = builder.interceptors().iterator()
            while (itor.hasNext()) {
                if (itor.next() is TraceInterceptor) {
                    itor.remove()
                }
            }
            // trace监控，拦截器
            builder.addInterceptor(
                TraceInterceptor(
                    logger,
                    traceCenter
                )
            )
        }

        //httpDns支持
        val httpDnsOptions = config.httpDnsConfig
        // HTTP DNS is set up when either the built-in HTTP DNS or the external DNS config is
        // enabled. The manager is registered as HttpDnsHandler right away, while its init task
        // runs on the dispatcher.
        if (httpDnsOptions.isEnableHttpDns() || config.extDnsConf.isEnabled()) {
            val envConfig = EnvConfig(
                config.apiEnv,
                httpDnsOptions.regionCode()
            )
            val httpDnsManager = HttpDnsManager(
                center,
                envConfig,
                httpDnsOptions,
                config.extDnsConf,
                dnsDao,
                sp,
                traceCenter,
                dispatcher
            )
            dispatcher.execute(
                HttpDnsInitTask(httpDnsManager)
            )
            center.regComponent(HttpDnsHandler::class.java, httpDnsManager)
        }

        //cloudconfig registration
        dispatcher.execute(
            CloudConfigTask(
                config,
                center,
                ipSwitcher,
                logger
            )
        )

        // userAgent初始化
        val userAgent = if (!config.defUserAgent.isNullOrEmpty()) {
            // A non-empty defUserAgent wins; null or empty falls back to Version.userAgent().
            config.defUserAgent
        } else {
            Version.userAgent()
        }
        UserAgentHelper.setUserAgent(
            center,
            userAgent!!
        )

        // unexpectedCallback注册
        if (config.unexpectedCallback != null) {
            // This is registered after CloudConfigTask is queued. CloudConfigErrorListener looks
            // the callback up on each error, so an error reported before this line runs may find
            // none.
            center.regComponent(IUnexpectedCallback::class.java, config.unexpectedCallback!!)
        }
        return center
    }

    /**
     * The database name comes from AppInfo, and the appId computed in createCenter is passed
     * through.
     */
    private fun createDnsDao(
        config: HeyConfig,
        appInfo: AppInfo,
        center: HeyCenter,
        appId: String
    ): DnsDao = DnsDao.create(
        config.context,
        center.logger,
        appInfo.dbName(),
        appId
    )
}
