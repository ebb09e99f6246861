/*
 * Holds one host's IP records for a carrier and DNS type in a copy-on-write list, so readers can
 * iterate while another thread replaces or changes it.
 */
package com.heytap.httpdns.dnsList

import okhttp3.httpdns.IpInfo
import java.util.concurrent.CopyOnWriteArrayList

/** A host's IPs for one carrier and DNS type, and the IP last connected to. */
class AddressInfo(private val host: String, private val dnsType: Int, private val carrier: String) {
    private var ipList: MutableList<IpInfo> = CopyOnWriteArrayList()
    private var latelyIp: IpInfo? = null

    fun getHost() = host
    fun getDnsType() = dnsType
    fun getCarrier() = carrier
    fun getIpList(): MutableList<IpInfo> = ipList
    /**
     * Copies the given list, so later changes to it do not show here; getIpList hands out the live
     * copy.
     */
    fun setIpList(list: MutableList<IpInfo>) { ipList = CopyOnWriteArrayList(list) }
    fun getLatelyIp() = latelyIp
    fun setLatelyIp(ip: IpInfo?) { latelyIp = ip }

    /** True while some IP served at a port has not failed recently; port-0 records are only templates. */
    fun isAddressAvailable() = ipList.any { it.getPort() != 0 && !it.isFailedRecently() }
}
