/*
 * Builds a CloudConfig client from the HeyConfig settings when a product id is set, then wires it
 * into the HeyCenter and each enabled feature. CloudConfig's own network traffic goes through
 * RequestForwarder to the IRequestHandler service, and its errors and statistics go through
 * CloudConfigErrorListener and StatisticEventRecorder. Once built, CloudConfigHeaderHandler feeds
 * version updates back from response headers and RequestHeaderProvider puts the local version into
 * request headers. The IPv6 switcher, trace provider, network detector and retry config each
 * attach to that same instance. With a blank product id nothing is built and none of this wiring
 * happens.
 */
package com.heytap.okhttp.extension

import com.heytap.common.Logger
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.httpdns.isDebug
import com.heytap.ipswitcher.IPSwitcher
import com.heytap.ipswitcher.config.IPv6ConfigService
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.bean.BuildInfo
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.http.detector.DetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.trace.TraceConfigService
import com.heytap.nearx.tap.NetDetectorFactory
import com.heytap.nearx.tap.TapTraceProvider
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.retry.RetryConfig
import com.heytap.retry.RetryConfigFactory

internal class CloudConfigTask(
    private val config: HeyConfig,
    private val center: HeyCenter,
    private val ipSwitcher: IPSwitcher,
    private val logger: Logger
) : Runnable {

    override fun run() {
        val iPv6Config = config.iPv6Config
        val appTraceConfig = config.appTraceConfig
        val statConfig = config.statConfig
        val env = config.apiEnv
        val productId = config.cloudProductId
        val cloudArea = config.cloudArea
        val logLevel = config.logLevel
        val channelId = config.channelId
        val builderNum = config.builderNum
        val context = center.context
        // cloudconfig registration
        val cloudConfig = if (productId.isNotBlank()) {
            // The cast needs IRequestHandler to be registered already; HeyCenterFactory adds it
            // with HeyCenter.addService before it queues this task.
            val requestHandler = HeyCenter.getService(IRequestHandler::class.java)
                    as IRequestHandler
            val httpClient = RequestForwarder(
                requestHandler
            )
            val builder = CloudConfig.Builder()
                .setArea(cloudArea)
                .setProductId(productId)
                .setEnv(if (env.isDebug()) Env.TEST else Env.RELEASE)
                .setLogLevel(logLevel!!)
                .setBuildInfo(
                    BuildInfo(
                        channelId,
                        builderNum
                    )
                )
                .setStatisticHandler(
                    StatisticEventRecorder(statConfig),
                    statConfig.sampleRatio
                )
                .setExceptionHandler(CloudConfigErrorListener(center))
                .setHttpClient(httpClient)
            // The provider is chosen by which features are on, and the service classes passed must
            // be ones that provider can answer. For example, ipv6 on and trace off registers only
            // IPv6ConfigService; with neither feature on, no provider is set.
            if (iPv6Config.useIpv6Switcher && appTraceConfig.isEnabled()) {
                // 同时需要ipv6和trace
                builder.setServiceCodeProvider(
                    CombinedServiceCodeProvider(iPv6Config, appTraceConfig),
                    IPv6ConfigService::class.java,
                    TraceConfigService::class.java
                )
            } else if (iPv6Config.useIpv6Switcher) {
                // 仅需要ipv6
                builder.setServiceCodeProvider(
                    Ipv6ServiceCodeProvider(iPv6Config),
                    IPv6ConfigService::class.java
                )
            } else if (appTraceConfig.isEnabled()) {
                // 仅需要trace
                builder.setServiceCodeProvider(
                    TraceServiceCodeProvider(appTraceConfig),
                    TraceConfigService::class.java
                )
            }
            builder.build(context)
        } else {
            null
        }
        // Headers are wired both ways: incoming responses may trigger notifyUpdate, and outgoing
        // requests carry the current product version.
        if (null != cloudConfig) {
            //从响应头读取Cloudconfig配置信息
            center.addResponseHeaderInterceptors(
                CloudConfigHeaderHandler(
                    cloudConfig,
                    center,
                    productId
                )
            )
            center.addRequestHeaderHandle(RequestHeaderProvider(cloudConfig))
        }
        // Every feature hook below needs the built CloudConfig, so a blank product id turns off
        // the ipv6 switcher, trace and detection wiring even when their flags are set.
        if (config.iPv6Config.useIpv6Switcher && cloudConfig != null) {
            ipSwitcher.attach(
                cloudConfig,
                center,
                productId
            )
        }
        if (config.appTraceConfig.isEnabled() && cloudConfig != null) {
            TapTraceProvider.create(
                productId,
                logger
            ).attach(cloudConfig)
        }
        if (config.enableNetDetect && cloudConfig != null) {
            val detector = NetDetectorFactory.create(
                config.context,
                productId,
                cloudConfig
            )
            // The detector and the optional listener are registered as HeyCenter components, so
            // other code looks them up by interface.
            center.regComponent(DetectorManager::class.java, detector)
            if (config.detectListener != null) {
                center.regComponent(DetectListener::class.java, config.detectListener!!)
            }
        }
        if (productId.isNotBlank()) {
            val tapRetryConfig = RetryConfigFactory.create(productId)
            center.regComponent(RetryConfig::class.java, tapRetryConfig)
            // The !! holds because cloudConfig was built under the same non-blank productId check.
            tapRetryConfig.attach(cloudConfig!!)
        }
    }
}
