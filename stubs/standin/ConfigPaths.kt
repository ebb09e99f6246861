// Stand-in config server's paths (see StandInServer).
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * configDir holds one file per config version, named "<config_code>@<version>.<type>" (type 1
 * database, 2 file, 3 zip; a version of -1, -2 or 0 is answered as that code). POST /v2/checkUpdate
 * answers each asked config with its newest version there (-2 when there is none) and a /config/
 * URL for its file, signed with HMAC-SHA256 under the setting "cloudconfig.sign.key".
 */
internal object ConfigPaths {
    private val name = Regex("^(.+)@(-?\\d+)\\.(\\d+)$")

    fun install(standIn: StandInServer) {
        standIn.server.createContext("/v2/checkUpdate") { exchange -> exchange.use { checkUpdate(standIn, it) } }
        standIn.server.createContext("/config/") { exchange ->
            exchange.use {
                val file = File(standIn.configDir, it.requestURI.path.substringAfterLast('/'))
                if (standIn.configDir != null && file.isFile) send(it, 200, file.readBytes()) else send(it, 404, ByteArray(0))
            }
        }
    }

    private fun checkUpdate(standIn: StandInServer, exchange: HttpExchange) {
        val asked = JSONObject(String(exchange.requestBody.readBytes())).getJSONArray("item_list")
        val files = standIn.configDir?.listFiles().orEmpty().mapNotNull { f -> name.find(f.name)?.let { f to it.groupValues } }
        val host = exchange.requestHeaders.getFirst("Host")
        val items = JSONArray()
        for (i in 0 until asked.length()) {
            val code = asked.getJSONObject(i).getString("config_code")
            val newest = files.filter { it.second[1] == code }.maxByOrNull { it.second[2].toInt() }
            items.put(if (newest == null) {
                JSONObject().put("config_code", code).put("type", 0).put("version", -2)
            } else {
                JSONObject().put("config_code", code).put("type", newest.second[3].toInt())
                    .put("version", newest.second[2].toInt())
                    .put("url", "http://$host/config/${newest.first.name}")
                    .put("sign", sign(newest.first.readBytes()))
            })
        }
        val maxVersion = files.maxOfOrNull { it.second[2].toInt() } ?: 0
        val body = JSONObject().put("error_code", 200).put("product_max_version", maxVersion).put("item_list", items)
        send(exchange, 200, body.toString().toByteArray())
    }

    private fun sign(bytes: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(System.getProperty("cloudconfig.sign.key").toByteArray(), "HmacSHA256"))
        return mac.doFinal(bytes).joinToString("") { "%02x".format(it) }
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}
