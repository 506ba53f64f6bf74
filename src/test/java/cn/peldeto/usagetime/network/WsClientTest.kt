/*
 * Drives WsClient end to end against the local test server: window colour as the link indicator,
 * usage reports, reconnect pacing and the server's lock command.
 */
package cn.peldeto.usagetime.network

import android.app.KeyguardManager
import android.graphics.Color
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.service.FloatingWindowService
import cn.peldeto.usagetime.stub.AndroidHost
import cn.peldeto.usagetime.stub.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class WsClientTest : AppTest() {

    /**
     * The first window text is white while the link is up and red while it is down.
     */
    private fun countColour() = AndroidHost.windowTexts().first().currentTextColor

    @Test
    fun linkColoursTheWindowReportsUsageReconnectsAndObeysTheServersLock() {
        AndroidHost.grantAsUser()
        FloatingWindowService.startService(app, 100)
        val link = WsClient.get(app)
        link.connect()
        assertTrue(AndroidHost.runUntil { link.isConnected() && countColour() == Color.WHITE })

        link.resumeUsageReport()
        // The window started at 100 seconds, so the first report after ten seconds must be 110.
        AndroidHost.run(10_000, step = 1000)
        val device = server.device(AndroidHost.DEVICE_ID)
        assertTrue(AndroidHost.runUntil { device.usageReports.isNotEmpty() })
        assertEquals(110L, device.usageReports.first())

        val port = server.server.port
        server.server.shutdown()
        assertTrue(AndroidHost.runUntil { !link.isConnected() && countColour() == Color.RED })
        // Repeated ensureConnected() calls while down must not add attempts. In the next ten
        // seconds at most three connection logs are allowed, given one reconnect every five
        // seconds.
        repeat(3) { link.ensureConnected(); AndroidHost.run(1_000, realStep = 30) }
        val attempts = { ShadowLog.getLogsForTag("WsClient").count { it.msg.startsWith("连接 WebSocket") } }
        val before = attempts()
        AndroidHost.run(10_000, realStep = 30)
        assertTrue("one reconnect per 5 s", attempts() - before <= 3)
        server = StandInServer(limit).also { it.start(port) }
        AndroidHost.run(5_000, step = 1000)
        assertTrue(AndroidHost.runUntil { link.isConnected() && countColour() == Color.WHITE })

        val reconnected = server.device(AndroidHost.DEVICE_ID)
        assertTrue(AndroidHost.runUntil { reconnected.socket != null })
        // A lock frame sent by the server must lock the device through NetworkService.
        reconnected.socket!!.send("{\"cmd\":\"lock\"}")
        assertTrue(AndroidHost.runUntil { app.getSystemService(KeyguardManager::class.java).isDeviceLocked })
    }
}
