/*
 * Stand-in for the app's feed server (prices.example, vps.prices.example) and update server
 * (updates.example), which can't be had here. A small HTTPS server, written for this project, that
 * serves the files under a folder by host name and path (data/<host>/<path>) and answers 404 for
 * what it lacks. Its self-signed certificate for those names is keystore.p12 (trusted through
 * truststore.p12); the hosts file maps the names to this machine. Both are handed to the JVM by
 * -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore, so the app's URLs stay as written.
 */
package server

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    private var server: HttpsServer? = null

    /** The folder that the files are served from, as the build hands it on. */
    val data: File get() = File(System.getProperty("server.data", "stubs/server/data"))

    fun start(port: Int = 443) {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        File(data.parentFile, "keystore.p12").inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(factory.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                val root = data.canonicalFile
                val file = File(root, host + exchange.requestURI.path).canonicalFile
                val found = file.isFile && file.path.startsWith(root.path + File.separator)
                val body = if (found) file.readBytes() else "not found".toByteArray()
                exchange.responseHeaders.add("Content-Type", if (found) "application/json" else "text/plain")
                exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Stand-in server on https://127.0.0.1:443 serving ${data.absolutePath}")
    }
}
