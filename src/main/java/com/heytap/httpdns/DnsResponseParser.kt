/*
 * Turns a server host response into a domain unit entity and a list of IpInfo for one host. A null
 * response or an unsuccessful status is reported through DnsUnionLogic.reportDnsFail, but any
 * response with a body is still parsed. The body's first line is the unit set, and each later line
 * is one IP record read by DnsUnionLogic.parseIpInfo. A null return means nothing usable came
 * back, which DnUnitValidator then rejects.
 */
package com.heytap.httpdns

import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitCache
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostResponse
import okhttp3.httpdns.IpInfo

internal class DnsResponseParser constructor(
    private val logic: DnsUnionLogic,
    private val path: String,
    private val addressInfo: AddressInfo,
    private val host: String,
    private val carrier: String?
) : Function1<ServerHostResponse?, Pair<DomainUnitEntity?, List<IpInfo>?>?> {
    override fun invoke(response: ServerHostResponse?): Pair<DomainUnitEntity?, List<IpInfo>?>? {

        response.let {
            if (it == null) {
                logic.reportDnsFail(
                    path, addressInfo.getHost(),
                    "ServerHostResponse is null"
                )
            } else {
                // An unsuccessful response is only reported here; its body is still parsed below.
                if (!it.isSuccess) {
                    logic.reportDnsFail(
                        path, addressInfo.getHost(),
                        "ServerHostResponse is null,error is ${it.message}"
                    )
                }
            }
        }

        if (response != null) {
            val body = response.body
            body?.let {
                val lines: List<String> = it.lines()
                val nonBlankLines = lines.filter { line -> line.isNotBlank() }

                // A body made only of blank lines counts as empty and leads to the null return at
                // the end.
                val result = if (nonBlankLines.isEmpty()) {
                    logic.logger.debug("DnsUnionLogic", "body is empty")
                    null
                } else {
                    // 首行为域名组，其余每行为一条IP记录
                    val domainUnitEntity =
                        logic.createDomainUnitEntity(addressInfo.getHost(), lines[0])
                    // A blank unit set is reported as a failure, but the IP lines are still parsed
                    // and returned with the entity.
                    if (domainUnitEntity.getDnUnitSet().isNullOrBlank()) {
                        logic.reportDnsFail(
                            path, addressInfo.getHost(),
                            "ret success but unit blank, body is $body"
                        )
                    }
                    val ipLines: MutableCollection<String> = ArrayList()
                    for ((index, line) in lines.withIndex()) {
                        if (index > 0) {
                            ipLines.add(line)
                        }
                    }

                    val ipList: MutableList<IpInfo> = ArrayList()
                    ipLines.forEach { line ->
                        val ipInfo = logic.parseIpInfo(
                            host, carrier ?: "", line, domainUnitEntity.getDnUnitSet()
                        )
                        // Lines that parseIpInfo cannot read come back null and are dropped.
                        if (ipInfo != null) {
                            ipList.add(ipInfo)
                        }
                    }
                    // When unit sets are disabled in the config, every IP gets the default unit
                    // set in place of the parsed one.
                    val ipInfos = ArrayList<IpInfo>(ipList.size).apply {
                        ipList.forEach { item ->
                            if (!logic.config.enableDnUnitSet) {
                                //不要DNS点组
                                item.setDnUnitSet(DomainUnitCache.defaultDnUnitSet())
                            }
                            add(item)
                        }
                    }
                    Pair<DomainUnitEntity?, List<IpInfo>?>(domainUnitEntity, ipInfos)
                }
                if (result != null) {
                    return result
                }
            }
        }
        logic.logger.error(
            "DnsUnionLogic",
            "response is empty"
        )
        return null
    }
}
