// Stand-in for the outside IP record of HTTP DNS: one IP of a host with its ttl, weight, unit set,
// failures and expiry (an absolute time).
package okhttp3.httpdns

import com.heytap.common.util.TimeUtil
import java.net.InetAddress

class IpInfo @JvmOverloads constructor(
    private val host: String,
    private val dnsType: Int,
    private val ttl: Long,
    private val carrier: String,
    private val ip: String,
    private val port: Int = 0,
    private var weight: Int = 0,
    private var dnUnitSet: String? = null,
    private var failCount: Int = 0,
    private var failTime: Long = 0L,
    private var failMsg: String? = null,
    private var expire: Long = TimeUtil.currentTime() + ttl * 1000,
    private var inetAddress: InetAddress? = null
) {
    fun getHost() = host
    fun getDnsType() = dnsType
    fun getTtl() = ttl
    fun getCarrier() = carrier
    fun getIp() = ip
    fun getPort() = port
    fun getWeight() = weight
    fun setWeight(weight: Int) { this.weight = weight }
    fun getDnUnitSet() = dnUnitSet
    fun setDnUnitSet(set: String?) { dnUnitSet = set }
    fun getFailCount() = failCount
    fun getFailTime() = failTime
    fun getFailMsg() = failMsg
    fun getExpire() = expire
    fun setExpire(expire: Long) { this.expire = expire }
    fun getInetAddress() = inetAddress
    fun setInetAddress(address: InetAddress?) { inetAddress = address }

    fun isExpire() = TimeUtil.currentTime() >= expire

    /** Failed within [window] ms. */
    @JvmOverloads
    fun isFailedRecently(window: Long = 1800000L) = failCount > 0 && TimeUtil.currentTime() - failTime < window

    /** Clears the failures; true when there were any (the record changed). */
    fun markSuccess(): Boolean {
        if (failCount == 0) return false
        failCount = 0
        failTime = 0L
        failMsg = null
        return true
    }

    fun markFailed(count: Int, time: Long, msg: String) {
        failCount += count
        failTime = time
        failMsg = msg
    }

    override fun toString() = "IpInfo($host $ip:$port ttl=$ttl weight=$weight set=$dnUnitSet carrier=$carrier " +
        "fail=$failCount expire=$expire)"
}
