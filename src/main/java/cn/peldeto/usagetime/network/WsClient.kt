/*
 * Keeps one WebSocket to the server per process, sends the day's usage every ten seconds while the
 * floating window counts, and turns a server "lock" message into a screen lock. connect() opens a
 * socket only when none is pending or open. SocketListener sets the open flag on open; on close or
 * failure, onDown clears the socket and schedules one reconnect five seconds later. Report ticks,
 * listener callbacks and the lock call all run on the main looper, so reporting and the listeners
 * see one thread. resumeUsageReport() starts the report chain, which stops by itself when
 * FloatingWindowService reports a negative count.
 */
package cn.peldeto.usagetime.network

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import cn.peldeto.usagetime.service.FloatingWindowService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * WebSocket 长连接：连接 NetworkService 的同一服务端 (ws/wss) 的 /v1/ws?device_id=ANDROID_ID，
 * 定时上报今日使用时长，接收服务端的远程锁屏指令，断开后自动重连。
 *
 * 消息 (JSON 文本帧):
 *   设备 -> 服务端: {"usage_second_day":123}
 *   服务端 -> 设备: {"cmd":"lock"}
 */
class WsClient private constructor(private val context: Context) {

    interface ConnectionStateListener {
        fun onConnectionStateChanged(connected: Boolean)
    }

    companion object {
        private const val TAG = "WsClient"
        private const val REPORT_INTERVAL_MS = 10_000L
        private const val RECONNECT_DELAY_MS = 5_000L

        @Volatile
        private var instance: WsClient? = null

        /**
         * Double-checked singleton: the volatile read skips the lock once the client exists, and
         * the second check inside synchronized stops two threads from building two clients. Only
         * the application context is kept, so no Activity is held.
         */
        fun get(context: Context): WsClient {
            return instance ?: synchronized(this) {
                instance ?: WsClient(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * OkHttp sends a ping every 30 seconds; a missed pong surfaces as onFailure, which drives the
     * reconnect.
     */
    private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<ConnectionStateListener>()
    private val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    // 正在连接或已连接时非空
    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var open = false
    private var reporting = false

    fun connect() {
        synchronized(this) {
            if (webSocket != null) return
            val url = NetworkService.serverUrl().trimEnd('/').replaceFirst("http", "ws") +
                "/v1/ws?device_id=" + Uri.encode(deviceId)
            Log.d(TAG, "连接 WebSocket: $url")
            webSocket = client.newWebSocket(Request.Builder().url(url).build(), SocketListener())
        }
    }

    /** 连接断开时重新连接；正在连接或已连接时不做任何事 */
    fun ensureConnected() = connect()

    fun isConnected(): Boolean = open

    fun isWebSocketConnected(): Boolean = open

    fun addConnectionStateListener(listener: ConnectionStateListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeConnectionStateListener(listener: ConnectionStateListener) {
        listeners.remove(listener)
    }

    /** 解锁后恢复定时上报；悬浮窗隐藏 (无计时) 时上报暂停，直到下次恢复 */
    fun resumeUsageReport() {
        // Posting to the main looper means reporting is only read and written there, and the flag
        // keeps a second call from starting a second ten-second chain.
        mainHandler.post {
            if (!reporting) {
                reporting = true
                mainHandler.postDelayed(reportRunnable, REPORT_INTERVAL_MS)
            }
        }
    }

    private val reportRunnable = object : Runnable {
        override fun run() {
            val seconds = FloatingWindowService.getCurrentSeconds()
            // A negative count means the window is not counting. Clearing the flag lets the next
            // resumeUsageReport() restart the chain.
            if (seconds < 0) {
                reporting = false
                Log.d(TAG, "悬浮窗未计时, 暂停上报")
                return
            }
            // While the link is down the tick is skipped, not queued, but the chain keeps running
            // so reports resume once the socket reopens.
            if (open) webSocket?.send("{\"usage_second_day\":$seconds}")
            mainHandler.postDelayed(this, REPORT_INTERVAL_MS)
        }
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d(TAG, "WebSocket 已连接")
            open = true
            notifyListeners(true)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d(TAG, "收到消息: $text")
            // Text that is not JSON, or JSON without cmd, yields an empty command and is ignored.
            val cmd = try { JSONObject(text).optString("cmd") } catch (e: Exception) { "" }
            if (cmd == "lock") {
                // The lock runs on the main thread rather than on OkHttp's reader thread.
                mainHandler.post { NetworkService.getInstance(context).lockScreen() }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the server's close with code 1000 completes the close handshake, and the
            // socket is treated as down at once rather than after onClosed.
            webSocket.close(1000, null)
            onDown(webSocket, "关闭: $code $reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            onDown(webSocket, "失败: $t")
        }
    }

    // 同一时间最多只有一个待执行的重连
    private val reconnectRunnable = Runnable { connect() }

    private fun onDown(socket: WebSocket, why: String) {
        synchronized(this) {
            // Callbacks from a socket that is no longer current are ignored, such as an onFailure
            // arriving after onClosing already ran for it. So one drop schedules one reconnect.
            if (webSocket !== socket) return
            webSocket = null
            open = false
        }
        Log.w(TAG, "WebSocket 断开 ($why), ${RECONNECT_DELAY_MS / 1000}秒后重连")
        notifyListeners(false)
        // Cancelling a pending reconnect first restarts the five-second wait from this drop.
        mainHandler.removeCallbacks(reconnectRunnable)
        mainHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS)
    }

    private fun notifyListeners(connected: Boolean) {
        // Listeners are called on the main thread, and the copy-on-write list lets a listener
        // remove itself during the call.
        mainHandler.post { listeners.forEach { it.onConnectionStateChanged(connected) } }
    }
}
