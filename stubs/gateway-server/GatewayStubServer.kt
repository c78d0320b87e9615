// Stand-in for the gateway server, which can't be had here: the JDK's HttpServer on loopback,
// keeping each transaction's broker, consent, device type and error in memory and answering from them.
package com.prirovia.gateway.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class GatewayStubServer(private val clock: Clock) {
    class Record(
        var broker: String? = null,
        var token: String? = null,
        var consent: Boolean? = null,
        var deviceType: String? = null,
        var error: String? = null,
    )

    private val gson = Gson()
    private val records = ConcurrentHashMap<String, Record>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://${server.address.hostString}:${server.address.port}/"

    fun record(transactionId: String): Record = records.getOrPut(transactionId) { Record() }

    fun start() = apply {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = if (exchange.requestMethod == "POST") {
            gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        } else null
        val data: Any? = when {
            path == listOf("market", "status") -> {
                val broker = exchange.requestURI.query.orEmpty().split('&')
                    .firstOrNull { it.startsWith("broker=") }?.substringAfter('=')
                mapOf("broker" to broker, "marketOpen" to marketOpen())
            }
            path.size == 3 && path[0] == "transaction" && path[2] == "status" -> {
                val record = record(path[1])
                val success = record.broker?.let { mapOf("broker" to it, "priroviaAuthToken" to record.token) }
                mapOf("transaction" to mapOf("status" to if (record.error != null) "ERRORED" else "INITIALIZED", "success" to success))
            }
            body != null && path.size == 2 && path[0] == "transaction" -> {
                val record = record(body["transactionId"].asString)
                val update = body.getAsJsonObject("update")
                when (path[1]) {
                    "broker" -> record.apply { broker = update["broker"].asString; token = UUID.randomUUID().toString() }
                    "consent" -> record.consent = update["consent"].asBoolean
                    "device-type" -> record.deviceType = update["deviceType"].asString
                    "error" -> record.error = "${body["errorCode"].asInt} ${body["errorMessage"].asString}"
                    else -> return exchange.sendResponseHeaders(404, -1)
                }
                true
            }
            else -> return exchange.sendResponseHeaders(404, -1)
        }
        val json = gson.toJson(mapOf("success" to true, "errors" to emptyList<String>(), "data" to data)).toByteArray()
        exchange.responseHeaders["Content-Type"] = "application/json"
        exchange.sendResponseHeaders(200, json.size.toLong())
        exchange.responseBody.write(json)
    }

    private fun marketOpen(): Boolean {
        val now = clock.instant().atZone(ZoneId.of("Asia/Kolkata"))
        val time = now.toLocalTime()
        return now.dayOfWeek != DayOfWeek.SATURDAY && now.dayOfWeek != DayOfWeek.SUNDAY &&
            !time.isBefore(LocalTime.of(9, 15)) && time.isBefore(LocalTime.of(15, 30))
    }
}
