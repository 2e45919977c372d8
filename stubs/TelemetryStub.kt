// Stand-in for the crash-report endpoint that AlbenixCrashReporter.flush() posts to, which can't be
// had here. It listens on 127.0.0.1 on a free port and keeps each accepted event once by its id.
package com.albenix.chat.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class TelemetryStub(private val apikey: String) {
    val events = ConcurrentHashMap<String, JSONObject>()
    val requests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange -> exchange.use { it.sendResponseHeaders(answer(it), -1) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange): Int {
        requests.incrementAndGet()
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != PATH) return 404
        val headers = exchange.requestHeaders
        val auth = headers.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank() || headers.getFirst("apikey") != apikey) return 401
        if (headers.getFirst("x-albenix-client-telemetry") != "v1") return 400
        val event = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull() ?: return 400
        val id = event.optString("client_event_id")
        if (event.optString("action") != "report" || id.isEmpty()) return 400
        events.putIfAbsent(id, event)
        return 202
    }

    fun stop() = server.stop(0)

    companion object {
        const val PATH = "/functions/v1/crash-report"
    }
}
