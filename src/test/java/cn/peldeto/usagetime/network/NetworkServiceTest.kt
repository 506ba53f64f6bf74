/*
 * Runs NetworkService against the local test server: what the unlock report carries, caching and
 * replay of reports that fail, and the screen lock that follows the server's figures.
 */
package cn.peldeto.usagetime.network

import android.app.KeyguardManager
import android.net.ConnectivityManager
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.data.EventRepository
import cn.peldeto.usagetime.stub.AndroidHost
import cn.peldeto.usagetime.stub.StandInServer
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class NetworkServiceTest : AppTest() {

    /**
     * A limit below the 150 seconds reported in the lock test.
     */
    override val limit = 100L

    private val network get() = NetworkService.getInstance(app)
    private val deviceLocked get() = app.getSystemService(KeyguardManager::class.java).isDeviceLocked

    @Test
    fun unlockReportCarriesTheBatteryLevelThatTheSystemReports() {
        // Boots again with the battery at 57, which the unlock body must carry next to the usage
        // of 60 seconds.
        AndroidHost.bootDevice(batteryLevel = 57)
        runBlocking { network.sendUnlockEvent(60) }
        val body = received("/v1/base_device/is_lock").single()
        assertTrue(body, body.contains("\"battery\":57") && body.contains("\"usage_second_day\":60"))
    }

    @Test
    fun failedReportIsCachedAndReplayedWhenANetworkComesBack() {
        // The port is kept so a server started on it later is the one the app already targets.
        // With the server down, the report returns -1 and is cached with its 30 seconds.
        val port = server.server.port
        server.server.shutdown()
        assertEquals(-1L, runBlocking { network.sendUnlockEvent(30) })
        val events = EventRepository(app, Gson())
        assertEquals(30L, runBlocking { events.getAllEvents().first() }.values.single().usageSecondDay)

        // A network that cannot reach the server yet: the replay fails and the event stays cached.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Calls onAvailable on every registered network callback, as when a network comes up.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        AndroidHost.run(1000, realStep = 100)
        assertEquals(1, runBlocking { events.getAllEvents().first() }.size)

        // Back on the same port, the next network callback replays the cached event, and the cache
        // must then empty.
        server = StandInServer(limit).also { it.start(port) }
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertTrue(awaitRequests("/v1/base_device/is_lock").single().contains("\"usage_second_day\":30"))
        assertTrue(AndroidHost.runUntil { runBlocking { events.getAllEvents().first() }.isEmpty() })
    }

    @Test
    fun reportsThatFailAtTheSameTimeAreAllCached() {
        server.server.shutdown()
        // Ten lock events fail at the same time on IO threads. All ten usage values must be
        // cached, so concurrent writes to the cache must not overwrite each other.
        runBlocking { (1..10L).map { async(Dispatchers.IO) { network.sendLockEvent(it) } }.awaitAll() }
        assertEquals((1..10L).toSet(), runBlocking { EventRepository(app, Gson()).getAllEvents().first() }.values.map { it.usageSecondDay }.toSet())
    }

    @Test
    fun serverFiguresAtTheLimitLockTheScreenOnlyWhileTheLinkIsUp() {
        AndroidHost.activateDeviceAdmin()
        // Without the WebSocket link, a report over the limit leaves the screen unlocked; once
        // linked, the same report must lock it.
        runBlocking { network.sendLockEvent(150) }
        assertFalse(deviceLocked)

        WsClient.get(app).connect()
        assertTrue(AndroidHost.runUntil { WsClient.get(app).isConnected() })
        runBlocking { network.sendLockEvent(150) }
        assertTrue(deviceLocked)
    }
}
