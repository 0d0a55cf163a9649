// Stand-in for the app's backend, which can't be had here: keeps and prints each pushed token.
package app.backend

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn(port: Int) {
    val received = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/push/token") {
            received += "${it.requestBody.readBytes().decodeToString()} ${it.requestHeaders.getFirst("Authorization")}"
            println("backend: push token ${received.last()}")
            it.sendResponseHeaders(204, -1)
            it.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
