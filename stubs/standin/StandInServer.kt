// Stand-in for the config server and the HTTP DNS server: one small HTTP server on loopback
// (the JDK's com.sun.net.httpserver) that answers from the data it is given. ConfigPaths and
// DnsPaths add each server's paths.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * [configDir] holds the configs the config server offers; [zone] is the DNS server's own table
 * of names (see DnsPaths for its form).
 */
class StandInServer(val configDir: File? = null, val zone: File? = null) {
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address the clients' settings point at. */
    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        ConfigPaths.install(this)
        DnsPaths.install(this)
    }

    fun start(): StandInServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)
}
