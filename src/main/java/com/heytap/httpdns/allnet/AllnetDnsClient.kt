/*
 * Resolves hosts through the server's allnet path. lookup answers from the memory map or DnsDao
 * while some IP is neither expired nor recently failed; otherwise it asks the server and stores
 * the answer in both. report marks a failed IP in the memory map, so the next lookup skips it, and
 * sends the result to statistics. Java callers reach both through the companion wrappers.
 */
package com.heytap.httpdns.allnet

import android.net.Uri
import com.heytap.common.bean.DnsType
import com.heytap.httpdns.AllnetResult
import com.heytap.httpdns.DeviceResource
import com.heytap.httpdns.DnsDao
import com.heytap.httpdns.EnvConfig
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.serverHost.ServerHostProvider
import com.heytap.httpdns.serverHost.ServerHostRequest
import com.heytap.httpdns.serverHost.ServerHostService
import com.heytap.common.util.TimeUtil
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Resolves any host through the DNS server's allnet path (/allnet/d, lines "ip,ttl"), signed with
 * the app secret; answers are kept in memory and DnsDao until they expire.
 */
class AllnetDnsClient(
    private val envConfig: EnvConfig,
    private val dnsDao: DnsDao,
    private val deviceResource: DeviceResource,
    private val config: AllnetDnsConfig
) {
    /**
     * No handler is given, so server addresses stay in the env's order and a success does not
     * reorder them.
     */
    private val service = ServerHostService(envConfig, deviceResource.logger, null, ServerHostProvider.create(envConfig, null))
    private val cache = ConcurrentHashMap<String, AddressInfo>()

    private fun lookup(host: String, forceRun: Boolean): List<IpInfo>? {
        // A null carrier is stored and queried as an empty string.
        val carrier = deviceResource.deviceInfo.carrier ?: ""
        if (!forceRun) {
            val cached = cache[host] ?: dnsDao.queryAddressInfo(host, carrier, DnsType.TYPE_HTTP_ALLNET.value)
            // Only usable IPs count: when all cached IPs are expired or recently failed, the
            // server is asked even without forceRun.
            val fresh = cached?.getIpList()?.filter { !it.isExpire() && !it.isFailedRecently() }
            if (!fresh.isNullOrEmpty()) return fresh
        }
        val time = TimeUtil.currentTime().toString()
        // retry makes each server address be tried until one gives a non-empty list.
        val ips = service.sendRequest(
            ServerHostRequest<List<IpInfo>>("/allnet/d", true)
                .validator { !it.isNullOrEmpty() }
                .parser { response ->
                    response?.takeIf { it.isSuccess }?.body?.lines()?.mapNotNull { line ->
                        val fields = line.trim().split(",")
                        // A body line "ip1,300" gives ip1 with ttl 300; "ip1" alone, or a
                        // non-numeric ttl, gives 600; a line with an empty first field is skipped.
                        if (fields[0].isEmpty()) null
                        else IpInfo(host, DnsType.TYPE_HTTP_ALLNET.value, fields.getOrNull(1)?.toLongOrNull() ?: 600L, carrier, fields[0])
                    }
                }
                .param("dn", host).param("region", envConfig.region).param("appId", config.appId)
                .param("ts", time).param("sign", sign("$host$time"))
        )
        // A failed fetch leaves both caches as they were.
        if (ips.isNullOrEmpty()) return null
        val info = AddressInfo(host, DnsType.TYPE_HTTP_ALLNET.value, carrier).apply { setIpList(ips.toMutableList()) }
        cache[host] = info
        // Replaces every stored allnet row for this host and carrier with the new list.
        dnsDao.updateAddressInfo(info)
        return ips
    }

    /**
     * Signs the host followed by the timestamp with HMAC-SHA256, keyed by the app secret, as 64
     * lowercase hex digits. With no secret the sign is empty.
     */
    private fun sign(text: String): String {
        if (config.appSecret.isEmpty()) return ""
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(config.appSecret.toByteArray(), "HmacSHA256"))
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        /** The host policy of hosts this client serves. */
        const val POLICY_ALLNET = 2

        @Volatile
        @JvmStatic
        var instance: AllnetDnsClient? = null

        @JvmStatic
        fun policyOf(client: AllnetDnsClient): Int = POLICY_ALLNET

        @JvmStatic
        fun lookup(client: AllnetDnsClient, host: String, url: String, forceRun: Boolean): List<IpInfo>? =
            client.lookup(host, forceRun)

        /** A failed connection marks the IP failed; the result goes to the app's statistics. */
        @JvmStatic
        fun report(client: AllnetDnsClient, statConfig: HttpStatConfig?, url: String, ip: String, result: AllnetResult) {
            // A url without a parsable host is used whole as the host.
            val host = Uri.parse(url).host ?: url
            if (!result.success) {
                // Marks every in-memory entry with that IP, and only those in memory.
                client.cache[host]?.getIpList()?.filter { it.getIp() == ip }
                    ?.forEach { it.markFailed(1, TimeUtil.currentTime(), result.errorMsg) }
            }
            // Without a context nothing is recorded, though the failure mark above still holds.
            val context = client.deviceResource.context ?: return
            if (statConfig?.enable == true) {
                statConfig.statisticCaller?.recordCustomEvent(
                    context, HttpStatHelper.APP_CODE, HttpStatHelper.CATEGORY, "allnet_dns_result",
                    mapOf("host" to host, "ip" to ip, "success" to result.success.toString(),
                        "dnsFailed" to result.dnsFailed.toString(), "error" to result.errorMsg)
                )
            }
        }
    }
}
