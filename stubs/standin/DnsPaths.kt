// Stand-in HTTP DNS server's paths (see StandInServer).
package standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.net.UnknownHostException

/**
 * The zone file, read on every request: one line per name and unit set, "<name> <set> <ttl> <ip>[,<ip>...]"
 * ('#' starts a comment). A name's first line is its default set. The white list is every name in the
 * zone; names outside it are answered from the machine's resolver (blank set, ttl 600).
 */
internal object DnsPaths {
    private class Entry(val name: String, val set: String, val ttl: String, val ips: List<String>)

    fun install(standIn: StandInServer) {
        // /v2/d?dn=&set=&refreshSet=: the set line, then "ip,ttl,weight,0,0" lines. The asked set is
        // kept unless refreshSet is true.
        standIn.server.createContext("/v2/d") { ex ->
            val q = query(ex)
            val dn = q["dn"].orEmpty()
            val mine = entries(standIn.zone).filter { it.name == dn }
            val entry = mine.firstOrNull { q["refreshSet"] != "true" && it.set == q["set"] } ?: mine.firstOrNull()
            val (set, ttl, ips) = if (entry != null) Triple(entry.set, entry.ttl, entry.ips) else Triple("", "600", resolve(dn))
            send(ex, if (ips.isEmpty()) "" else set + "\n" + ips.joinToString("\n") { "$it,$ttl,1,0,0" })
        }
        // /v2/w: the white list, one name a line.
        standIn.server.createContext("/v2/w") { ex ->
            send(ex, entries(standIn.zone).map { it.name }.distinct().joinToString("\n"))
        }
        // /allnet/d?dn=: "ip,ttl" lines for any name.
        standIn.server.createContext("/allnet/d") { ex ->
            val dn = query(ex)["dn"].orEmpty()
            val entry = entries(standIn.zone).firstOrNull { it.name == dn }
            val lines = entry?.ips?.map { "$it,${entry.ttl}" } ?: resolve(dn).map { "$it,600" }
            send(ex, lines.joinToString("\n"))
        }
    }

    private fun entries(zone: File?): List<Entry> = (if (zone?.exists() == true) zone.readLines() else emptyList())
        .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
        .filter { it.size >= 4 }
        .map { Entry(it[0], it[1], it[2], it[3].split(',')) }

    private fun resolve(name: String): List<String> = try {
        if (name.isEmpty()) emptyList() else InetAddress.getAllByName(name).mapNotNull { it.hostAddress }
    } catch (e: UnknownHostException) {
        emptyList()
    }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(if (bytes.isEmpty()) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
