/*
 * Probes the device's network state for a target domain and reports each requested item as a
 * string. start runs collectDetails on the thread pool, but only when no run is in progress and
 * the canStart gate allows it, and delivers the results through a DetectionRecord to the listener.
 * detectAll performs the same resolution synchronously and returns a map instead. Both send every
 * key through resolveValue, which reads the connectivity, telephony and Wi-Fi managers fetched
 * once per run.
 */
package com.heytap.nearx.http.detector

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import com.heytap.nearx.http.detector.exception.ProbeException
import com.heytap.nearx.http.detector.util.NetworkUtils
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

internal class NetworkDetector(
    private val context: Context,
    private val threadPool: ExecutorService,
    private val canStart: () -> Boolean
) {
    /**
     * Prevents overlapping runs: set under the lock in start, and cleared by the worker when it
     * ends or by start when the pool rejects the task.
     */
    @Volatile
    private var running = false

    companion object {
        private const val NET_TYPE = "NET_TYPE"
        private const val NET_CARRIER = "NET_CARRIER"
        private const val WLAN_RSSI = "WLAN_RSSI"
        private const val MOBILE_RSSI = "MOBILE_RSSI"
        private const val MOBILE_ROAMING = "MOBILE_ROAMING"
        private const val NET_PROXY = "NET_PROXY"
        private const val NET_LOCAL_IP = "NET_LOCAL_IP"
        private const val NET_LOCAL_DNS = "NET_LOCAL_DNS"
        private const val NET_PING = "NET_PING"
        private const val NET_TRACE = "NET_TRACE"
        /**
         * Public because DetectionRecord stores exception messages under this key; it is not part
         * of keys.
         */
        const val NET_EXCEPTION = "NET_EXCEPTION"
        /**
         * Every probe key that resolveValue handles, in a fixed order; TIME_TOTAL and
         * NET_EXCEPTION are written separately and are not included.
         */
        val keys =
            listOf(NET_TYPE, NET_CARRIER, WLAN_RSSI, MOBILE_RSSI, MOBILE_ROAMING, NET_PROXY, NET_LOCAL_IP, NET_LOCAL_DNS, NET_PING, NET_TRACE)


        /**
         * Runs each requested probe in order and records its result, then adds TIME_TOTAL and
         * calls finish at the end of either branch, so the listener receives one snapshot per
         * completed run.
         */
        private fun collectDetails(
            context: Context,
            domain: String,
            targetList: List<String>,
            record: DetectionRecord
        ) {
            val connectivityManager = NetworkUtils.getConnectivityManager(context)
            if (connectivityManager != null) {
                val activeNetwork = connectivityManager.activeNetworkInfo
                val telephonyManager = NetworkUtils.getTelephonyManager(context)
                val wifiManager = NetworkUtils.getWifiManager(context)
                // TIME_TOTAL covers the whole probe loop, ping and trace included, in uptime
                // milliseconds.
                val startTime = SystemClock.uptimeMillis()
                targetList.forEach {
                    record.recordEntry(
                        it,
                        resolveValue(
                            it,
                            domain,
                            connectivityManager,
                            activeNetwork,
                            telephonyManager,
                            wifiManager
                        )
                    )
                }
                val endTime = SystemClock.uptimeMillis()
                record.recordEntry("TIME_TOTAL", "${endTime - startTime}")
            } else {
                // Without a ConnectivityManager no probe runs, and the record holds only the
                // exception entry.
                record.recordException(ProbeException(""))
            }
            record.finish()
        }

        /**
         * Maps one probe key to its string value using the managers gathered by the caller; an
         * unknown key yields an empty string.
         */
        private fun resolveValue(key: String, domain: String, connectivityManager: ConnectivityManager, activeNetwork: NetworkInfo?, telephonyManager: TelephonyManager?, wifiManager: WifiManager?) : String {
            return when (key) {
                 NetworkDetector.NET_TYPE -> NetworkUtils.getNetworkType(activeNetwork, telephonyManager).toString()
                 NetworkDetector.NET_CARRIER -> {
                    try {
                        // The last decimal digit of the network type code selects the label: a
                        // code of 21 gives 1 and "wifi", while a negative code stays negative
                        // under Kotlin's remainder and reads "unavailable".
                        val carrierCode = NetworkUtils.getNetworkType(activeNetwork, telephonyManager) % 10
                        when {
                            carrierCode < 0 -> "unavailable"
                            carrierCode == 0 -> "unknown"
                            carrierCode == 1 -> "wifi"
                            else -> telephonyManager?.simOperatorName ?: "mobile"
                        }
                    } catch (e: Throwable) {
                        ""
                    }
                }
                 NetworkDetector.WLAN_RSSI -> {
                    // connectionInfo is read only while Wi-Fi is enabled; otherwise rssi falls
                    // back to -1.
                    val info = if (wifiManager?.isWifiEnabled == true) wifiManager.connectionInfo else null
                    val rssi = info?.rssi ?: -1
                    // -1 marks no reading. Other values clamp to 0 at or below -100 dBm and to 4
                    // at or above -55 dBm, and scale linearly between: -70 gives 4 * 30 / 45 =
                    // 2.67, truncated to 2. The output is "rssi#level".
                    val level = if (rssi == -1) -1 else
                        when {
                            rssi <= -100 -> 0
                            rssi >= -55 -> 4
                            else -> (4 * (rssi - -100) / 45f).toInt()
                        }
                    "$rssi#$level"
                }
                 NetworkDetector.MOBILE_RSSI -> {
                    // All three stay -1 when no cell info is available or reading it throws.
                    var rssiDbm = -1
                    var rssiAsu = -1
                    var level = -1
                    try {
                        val cellInfo = telephonyManager?.allCellInfo
                        if (cellInfo != null) {
                            // Each recognised cell type overwrites the three values, so the last
                            // matching entry in the list wins; unrecognised types are skipped.
                            for (info in cellInfo) {
                                when (info) {
                                    is CellInfoGsm -> info.cellSignalStrength.apply {
                                        rssiDbm = dbm
                                        rssiAsu = asuLevel
                                        level = this.level
                                    }
                                    is CellInfoCdma -> info.cellSignalStrength.apply {
                                        rssiDbm = dbm
                                        rssiAsu = asuLevel
                                        level = this.level
                                    }
                                    is CellInfoLte -> info.cellSignalStrength.apply {
                                        rssiDbm = dbm
                                        rssiAsu = asuLevel
                                        level = this.level
                                    }
                                    is CellInfoWcdma -> info.cellSignalStrength.apply {
                                        rssiDbm = dbm
                                        rssiAsu = asuLevel
                                        level = this.level
                                    }
                                    is CellInfoTdscdma -> info.cellSignalStrength.apply {
                                        rssiDbm = dbm
                                        rssiAsu = asuLevel
                                        level = this.level
                                    }
                                    is CellInfoNr -> info.cellSignalStrength.apply {
                                        rssiDbm = dbm
                                        rssiAsu = asuLevel
                                        level = this.level
                                    }
                                }
                            }
                        }
                    } catch (e: Throwable) {
                    }
                    "$rssiDbm#$level#$rssiAsu"
                }
                 // Reports false when there is no active network.
                 NetworkDetector.MOBILE_ROAMING -> "${activeNetwork?.isRoaming ?: false}"
                 NetworkDetector.NET_PROXY ->
                    try {
                        // An unset property is interpolated as "null", so a device with no proxy
                        // reads "null#null".
                        val host = System.getProperty("http.proxyHost")
                        val port = System.getProperty("http.proxyPort")
                        "$host#$port"
                    } catch (e: Throwable) {
                        ""
                    }
                 NetworkDetector.NET_LOCAL_IP ->
                    try {
                        // Returns the first non-loopback, non-link-local IPv4 address found,
                        // scanning interfaces in enumeration order; return@run leaves the run
                        // block with it, and an empty string means none was found.
                        val networkInterfaces = NetworkInterface.getNetworkInterfaces()
                        if (networkInterfaces != null) {
                            kotlin.run {
                                while (networkInterfaces.hasMoreElements()) {
                                    val currentInterface = networkInterfaces.nextElement()
                                    // Reset for each interface, so only an address from the
                                    // current interface can be returned.
                                    var inet4Address: Inet4Address? = null;
                                    val currentAddressList = currentInterface.inetAddresses
                                    while (currentAddressList.hasMoreElements()) {
                                        val currentElement = currentAddressList.nextElement()
                                        // The break takes the first qualifying address of this
                                        // interface; IPv6 and link-local addresses are skipped.
                                        if (!currentElement.isLoopbackAddress) {
                                            if (currentElement is Inet4Address && !currentElement.isLinkLocalAddress) {
                                                inet4Address = currentElement
                                                break
                                            }
                                        }
                                    }
                                    if (inet4Address == null) {
                                        continue;
                                    } else {
                                        return@run inet4Address.hostAddress
                                    }
                                }
                                null
                            } ?: ""
                        }
                        else {
                            ""
                        }
                    } catch (e: Throwable) {
                        ""
                    }
                 // Prefers the DNS servers of the current link, read from LinkProperties on API 21
                 // and above and joined with "#".
                 NetworkDetector.NET_LOCAL_DNS -> {
                    val dnsServers = ArrayList<String>()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val activeNetworkInfo = connectivityManager.activeNetworkInfo
                        if (activeNetworkInfo != null) {
                            val allNetworks = connectivityManager.getAllNetworks()
                            allNetworks.forEach {
                                val networkInfo = connectivityManager.getNetworkInfo(it)
                                // Networks are matched by type rather than identity, so every
                                // network of the active type contributes its servers.
                                if (networkInfo != null && networkInfo.type == activeNetworkInfo.type) {
                                    val linkProperties = connectivityManager.getLinkProperties(it)
                                    if (linkProperties != null) {
                                        val servers = linkProperties.dnsServers
                                        if (servers != null) {
                                            servers.forEach {
                                                dnsServers.add(it.hostAddress)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Falls back to system properties whenever the link gave nothing, which
                    // includes below API 21 and when there is no active network.
                    if (dnsServers.isNullOrEmpty()) {
                        try {
                            // net.dns1..4 are Android system properties, not Java ones.
                            val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                            (1..4).joinToString("#") { get.invoke(null, "net.dns$it") as String }
                        } catch (e: Throwable) {
                            ""
                        }
                    } else dnsServers.joinToString(separator = "#")
                }
                 // Only these two probes take the domain.
                 NetworkDetector.NET_PING -> NetworkUtils.ping(domain).toString()
                 NetworkDetector.NET_TRACE -> NetworkUtils.tracePath(domain)
                else -> ""
            }
        }
    }

    /**
     * A synchronous variant of a run: it resolves each key on the calling thread into a
     * LinkedHashMap, so results keep targetList order and a repeated key keeps one entry. It
     * neither checks canStart nor touches running, adds no TIME_TOTAL, and returns an empty map
     * when there is no ConnectivityManager.
     */
    fun detectAll(domain: String, targetList: List<String>): Map<String, String> {
        val connectivityManager = NetworkUtils.getConnectivityManager(context)
        if (connectivityManager != null) {
            val activeNetwork = connectivityManager.activeNetworkInfo
            val telephonyManager = NetworkUtils.getTelephonyManager(context)
            val wifiManager = NetworkUtils.getWifiManager(context)
            val data = LinkedHashMap<String, String>()
            targetList.forEach {
                data[it] = resolveValue(
                    it,
                    domain, connectivityManager, activeNetwork, telephonyManager, wifiManager
                )
            }
            return data
        }
        return emptyMap()
    }

    /**
     * Returns true only when a run was queued, not when it produced results; false means a run was
     * already in progress or the pool refused the task.
     */
    fun start(domain: String, targetList: List<String>, listener: DetectListener): Boolean {
        // The unlocked read skips the lock on the busy path; the second read under the lock
        // ensures only one caller flips the flag to true.
        if (!running) {
            synchronized(this) {
                if (running) {
                    return false
                } else {
                    running = true
                }
            }
        } else {
            return false
        }
        try {
            threadPool.execute {
                try {
                    // The gate is evaluated on the worker thread; when it refuses, nothing is
                    // recorded and the listener is not called, though running is still cleared.
                    if (canStart()) {
                        collectDetails(
                            context, domain, targetList, DetectionRecord(
                                domain, listener
                            )
                        )
                    }
                } finally {
                    // Cleared in finally so that a probe that throws does not block every later
                    // start.
                    running = false
                }
            }
            return true
        } catch (e: RejectedExecutionException) {
            running = false
            return false
        }
    }
}
