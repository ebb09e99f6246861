/*
 * Reads the current network type from Android system services and probes hosts by running the
 * system ping binary through CommandRunner. Both ping and tracePath pass the host through
 * isHostArgument before building a command line, and isPingFailed decides when a result counts as
 * an error. tracePath walks the route by sending one ping per increasing TTL, parses the reply
 * text and returns space-separated entries of the form ttl:ip:time.
 */
package com.heytap.nearx.http.detector.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import java.util.regex.Pattern

@SuppressLint("MissingPermission")
object NetworkUtils {

    /**
     * Returns the raw type (-1 offline, 18 WIFI, otherwise the telephony network type) times 10
     * plus the network generation.
     */
    fun getNetworkType(activeInfo: NetworkInfo?, teleManager: TelephonyManager?): Int {
        val rawType: Int = if (activeInfo == null) {
            -1
        } else {
            try {
                if (!activeInfo.isAvailable || !activeInfo.isConnected) {
                    -1
                } else if (activeInfo.type == ConnectivityManager.TYPE_WIFI) {
                    18// WIFI
                } else if (activeInfo.type == ConnectivityManager.TYPE_MOBILE && teleManager != null) {
                    teleManager.networkType
                } else {
                    0
                }
            } catch (throwable: Throwable) {
                0
            }
        }
        val generation: Int
        if (rawType == -1) {
            generation = -1
        } else {
            when (rawType) {
                1, 2, 4, 7, 11, 16 -> {
                    generation = 2 // 2G
                }
                3, 5, 6, 8, 9, 10, 12, 14, 15, 17 -> {
                    generation = 3 // 3G
                }
                13, 19 -> {
                    generation = 4 // 4G
                }
                18 -> {
                    generation = 1 //WIFI
                }
                20 -> {
                    generation = 5 // 5G
                }
                else -> {
                    generation = 0 //other
                }
            }
        }

        // For example, WIFI gives 18 * 10 + 1 = 181, offline gives -1 * 10 - 1 = -11, telephony
        // type 13 gives 134, and a query that throws gives 0.
        return rawType * 10 + generation
    }

    fun getTelephonyManager(context: Context): TelephonyManager? {
        return context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    fun getConnectivityManager(context: Context): ConnectivityManager? {
        return context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    fun getWifiManager(context: Context): WifiManager? {
        return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }


    fun ping(host: String): PingResult {
        return runPing(host, 2, 2)
    }

    private fun isHostArgument(host: String): Boolean {
        // Rejects values ping would parse as an option, and values that Runtime.exec, which splits
        // the command on whitespace, would turn into extra arguments.
        return host.isNotEmpty() && !host.startsWith("-") && host.none { it.isWhitespace() }
    }

    private fun runPing(host: String, count: Int, timeout: Int): PingResult {
        if (!isHostArgument(host)) {
            return PingResult(-1, "", "")
        }
        // -c is the packet count and -w the overall deadline in seconds, so ping() sends two
        // packets within two seconds.
        return CommandRunner.execute(String.format("/system/bin/ping -c %d -w %d %s", count, timeout, host))
    }

    private fun isPingFailed(r: PingResult): Boolean {
        // Only a -1 code from CommandRunner or any stderr text counts as failure; a nonzero ping
        // exit code alone does not.
        return r.code == -1 || r.errorMsg.isNotBlank()
    }

    fun tracePath(host: String): String {
        val fromStarter = "(?<=from ).*(?=: icmp_seq=1 ttl=)"
        val fromReg = Pattern.compile(fromStarter)

        val timeStarter = "(?<=time=).*?ms"
        val timeReg = Pattern.compile(timeStarter)

        var ttl = 1
        var end = false
        var tracePath = StringBuilder()
        if (!isHostArgument(host)) {
            return tracePath.toString()
        }
        // Tries TTL 1 through 29; the loop also ends on a failed ping, an exception or the
        // target's own reply.
        while (!end && ttl < 30) {
            try {
                // Sends one packet with a one-second deadline and a TTL limited to the current
                // hop, so the router at that distance answers with a From message.
                var r = CommandRunner.execute(String.format("/system/bin/ping -c 1 -w 1 -t %d %s", ttl, host))
                if (isPingFailed(r)) {
                    tracePath.append(r.errorMsg)
                    break
                }

                var msg = r.successMsg

                if (msg.contains("From") && msg.contains("icmp_seq=1")) {
                    val index = msg.indexOf("From", 0)
                    val fm = msg.substring(index)
                    val indexEnd = fm.indexOf("icmp_seq=1", 0)
                    var next_ip = fm.substring(0, indexEnd)

                    next_ip = if (next_ip.contains("(") && next_ip.contains(")")) {
                        val ipStart = next_ip.indexOf("(", 0) + 1
                        val ipEnd = next_ip.indexOf(")", 0)
                        next_ip.substring(ipStart, ipEnd)
                    } else {
                        val ipStart = next_ip.indexOf("From", 0) + 5
                        val ipEnd = next_ip.indexOf(":", 0)
                        next_ip.substring(ipStart, ipEnd)
                    }

                    // The hop is pinged directly to read a time= value for it; if none is found,
                    // its entry gets *** as the time.
                    r = runPing(next_ip, 1, 1)
                    if (isPingFailed(r)) {
                        tracePath.append(r.errorMsg)
                        break
                    }
                    msg = r.successMsg

                    val msgReg = timeReg.matcher(msg)
                    val entry = if (msgReg.find()) {
                        "$ttl:$next_ip:${msgReg.group()} "
                    } else {
                        "$ttl:$next_ip:*** "
                    }
                    tracePath.append(entry)
                    ttl++
                } else {

                    if (msg.isEmpty()) {
                        end = true
                        break
                    }
                    val fromMatcher = fromReg.matcher(msg)
                    if (fromMatcher.find()) {
                        val targetIp = fromMatcher.group()
                        val msgReg = timeReg.matcher(msg)
                        if (msgReg.find()) {
                            val entry = "$ttl:$targetIp:${msgReg.group()} "
                            tracePath.append(entry)
                        }
                        end = true
                        break
                    } else {
                        // The hop gave no usable reply, so a placeholder entry is written and the
                        // next TTL is tried.
                        tracePath.append("$ttl:$***:$*** ")
                        ttl++
                    }
                }
            } catch (e: Throwable) {
                end = true
                break
            }
        }

        return tracePath.toString()
    }
}
