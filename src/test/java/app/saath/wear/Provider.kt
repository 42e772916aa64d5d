/*
 * Runs a real HTTP server on loopback whose answers come from a route table that tests can change
 * mid-test. It records each requested path so tests can count calls.
 */
package app.saath.wear

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A provider made in the test, on this machine's loopback: each path answers what its route says. */
class Provider : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which is then read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"
    val routes = ConcurrentHashMap<String, () -> Pair<Int, String>>()
    val hits = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { ex ->
            hits += ex.requestURI.path
            // A path with no route gets 404 with an empty JSON object.
            val (status, body) = routes[ex.requestURI.path]?.invoke() ?: (404 to "{}")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun count(path: String) = hits.count { it == path }

    override fun close() = server.stop(0)
}
