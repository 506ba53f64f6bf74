package cn.peldeto.usagetime

import android.app.Application
import cn.peldeto.usagetime.data.DeviceUsageRepository
import cn.peldeto.usagetime.network.NetworkService
import cn.peldeto.usagetime.network.WsClient
import cn.peldeto.usagetime.receiver.ScreenStateReceiver
import cn.peldeto.usagetime.service.FloatingWindowService
import cn.peldeto.usagetime.service.UsageTrackingService
import cn.peldeto.usagetime.stub.AndroidHost
import cn.peldeto.usagetime.stub.StandInServer
import cn.peldeto.usagetime.tracker.UsageTracker
import okhttp3.WebSocket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts a fresh process as far as the app can tell: Robolectric keeps one class loader,
 * so the app's singletons and DataStore instances of the previous test are dropped first. Then the
 * device boots and the stand-in server runs on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected open val limit = 3600L
    protected lateinit var server: StandInServer
    protected val app: Application get() = AndroidHost.app

    @Before
    fun freshProcess() {
        (field(WsClient::class.java, "instance").get(null) as WsClient?)?.let { client ->
            val socket = field(WsClient::class.java, "webSocket")
            (socket.get(client) as WebSocket?)?.also { socket.set(client, null) }?.cancel()
        }
        for ((type, names) in listOf(
            NetworkService::class.java to listOf("instance"),
            WsClient::class.java to listOf("instance"),
            UsageTracker::class.java to listOf("instance"),
            UsageTrackingService::class.java to listOf("instance"),
            FloatingWindowService::class.java to listOf("instance"),
            ScreenStateReceiver::class.java to listOf("usageTracker", "networkService", "registeredReceiver"),
        )) names.forEach { field(type, it).set(null, null) }
        field(FloatingWindowService::class.java, "isStarting").set(null, false)
        for (store in listOf("cn.peldeto.usagetime.data.AppConfigRepositoryKt" to "dataStore\$delegate",
            DeviceUsageRepository::class.java.name + "Kt" to "deviceUsageDataStore\$delegate")) {
            val delegate = field(Class.forName(store.first), store.second).get(null)
            field(delegate.javaClass, "INSTANCE").set(delegate, null)
        }
        App.usageSecondDay = 0; App.maxUsageSecondDay = 0; App.timeUnlock = 0; App.timeLock = 0
        App.usageLimitLocked = false
        AndroidHost.reset()

        server = StandInServer(limit)
        System.setProperty("usagetime.server", server.start())
        AndroidHost.bootDevice()
    }

    @After
    fun stopServer() = server.server.shutdown()

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    private val received = mutableListOf<Pair<String, String>>()

    /** Bodies of the requests that the server received on [path], oldest first. */
    protected fun received(path: String): List<String> {
        while (true) {
            val next = server.server.takeRequest(0, TimeUnit.SECONDS) ?: break
            received += (next.requestUrl?.encodedPath ?: "") to next.body.readUtf8()
        }
        return received.filter { it.first == path }.map { it.second }
    }

    /** Runs the app until the server has [count] requests on [path]; their bodies. */
    protected fun awaitRequests(path: String, count: Int = 1): List<String> {
        AndroidHost.runUntil { received(path).size >= count }
        return received(path).also { check(it.size >= count) { "${it.size} requests on $path" } }
    }
}
