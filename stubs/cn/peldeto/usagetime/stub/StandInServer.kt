/*
 * STAND-IN for the app's server, which commands devices and is not rebuilt here. It keeps a plain
 * record per device of what the devices sent it, over OkHttp's MockWebServer (HTTP and WebSocket):
 *   POST /v1/base_device/register        records the device, answers its figures
 *   POST /v1/base_device/is_lock         stores the reported usage_second_day, answers the figures
 *   GET  /v1/base_device/usage_second_day?device_id=   answers the figures
 *   GET  /v1/ws?device_id=               the device's WebSocket; {"usage_second_day":N} reports are
 *                                        recorded, and {"cmd":"lock"} is sent on request:
 *   POST /stub/lock?device_id=           sends the lock command (to every device without an id)
 * Figures: {"usage_second_day": stored usage, "max_usage_second_day": the limit given at start}.
 * Run alone: see README.md.
 */
package cn.peldeto.usagetime.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServer(private val maxUsageSecondDay: Long) : Dispatcher() {

    class Device {
        @Volatile var usageSecondDay = 0L
        @Volatile var registrations = 0
        @Volatile var socket: WebSocket? = null
        val usageReports = CopyOnWriteArrayList<Long>()
    }

    val server = MockWebServer().also { it.dispatcher = this }
    val devices = ConcurrentHashMap<String, Device>()
    private val gson = Gson()

    /**
     * Starts on this machine (port 0: any free port); answers the base URL for usagetime.server. A
     * port given explicitly is bound for reuse, so the server can go away and come back on it.
     */
    fun start(port: Int = 0): String {
        server.start(if (port != 0) port else ServerSocket(0).use { it.localPort })
        return server.url("/").toString().trimEnd('/')
    }

    fun device(id: String): Device = devices.getOrPut(id) { Device() }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        val deviceId = request.requestUrl?.queryParameter("device_id")
        log("${request.method} ${request.path} ${request.body.clone().readUtf8()}")
        return when (path) {
            "/v1/base_device/register" -> {
                val device = device(body(request).get("device_id").asString)
                device.registrations++
                figures(device)
            }
            "/v1/base_device/is_lock" -> {
                val body = body(request)
                val device = device(body.get("device_id").asString)
                device.usageSecondDay = body.get("usage_second_day").asLong
                figures(device)
            }
            "/v1/base_device/usage_second_day" -> figures(device(deviceId ?: ""))
            "/v1/ws" -> MockResponse().withWebSocketUpgrade(socketListener(device(deviceId ?: "")))
            "/stub/lock" -> {
                val targets = if (deviceId != null) listOfNotNull(devices[deviceId]) else devices.values
                val sent = targets.count { it.socket?.send("{\"cmd\":\"lock\"}") == true }
                MockResponse().setBody("{\"sent\":$sent}")
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun body(request: RecordedRequest): JsonObject =
        gson.fromJson(request.body.clone().readUtf8(), JsonObject::class.java)

    private fun figures(device: Device): MockResponse {
        val answer = "{\"usage_second_day\":${device.usageSecondDay},\"max_usage_second_day\":$maxUsageSecondDay}"
        log("  -> $answer")
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer)
    }

    private fun socketListener(device: Device) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            device.socket = webSocket
            log("WebSocket open")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val usage = gson.fromJson(text, JsonObject::class.java).get("usage_second_day") ?: return
            device.usageReports.add(usage.asLong)
            device.usageSecondDay = usage.asLong
            log("WebSocket report $text")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            if (device.socket === webSocket) device.socket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (device.socket === webSocket) device.socket = null
        }
    }

    private fun log(line: String) = println("[server] $line")

    companion object {
        /** System properties: usagetime.port (default 8080), usagetime.limit (the day's limit in seconds, default 3600). */
        @JvmStatic
        fun main(args: Array<String>) {
            val limit = System.getProperty("usagetime.limit")?.toLong() ?: 3600L
            val url = StandInServer(limit).start(System.getProperty("usagetime.port")?.toInt() ?: 8080)
            println("[server] listening at $url, day's limit ${limit}s")
            Thread.currentThread().join()
        }
    }
}
