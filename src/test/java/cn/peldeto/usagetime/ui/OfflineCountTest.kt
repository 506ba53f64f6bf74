/*
 * Starts the app by three paths, the launcher activity, the boot broadcast and the watchdog alarm,
 * each against a port that never answers, and checks that the day's count survives. Each run waits
 * for an event to be cached, lets two more seconds of real time pass, and then expects
 * App.usageSecondDay to still be 1200 and the window text to begin with 20:0.
 */
package cn.peldeto.usagetime.ui

import android.content.Intent
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.data.EventRepository
import cn.peldeto.usagetime.receiver.BootCompletedReceiver
import cn.peldeto.usagetime.receiver.ServiceRestartReceiver
import cn.peldeto.usagetime.stub.AndroidHost
import com.google.gson.Gson
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** A failed unlock report (-1) keeps the day's local count, on every path that restarts the window. */
class OfflineCountTest : AppTest() {

    /** The server is unreachable as a phone finds it: the request hangs until it times out. */
    private fun keepsTheLocalCount(start: () -> Unit) = ServerSocket(0).use { silent ->
        System.setProperty("usagetime.server", "http://localhost:${silent.localPort}")
        AndroidHost.grantAsUser()
        App.usageSecondDay = 1200
        start()
        val cached = EventRepository(app, Gson())
        // Runs up to 300 turns of 50 ms, until EventRepository holds at least one event.
        assertTrue(AndroidHost.runUntil(15_000) { runBlocking { cached.getAllEvents().first() }.isNotEmpty() })
        AndroidHost.run(1000, realStep = 200)
        assertEquals(1200L, App.usageSecondDay)
        // 1200 seconds is 20 minutes, hence the prefix.
        assertTrue(AndroidHost.windowTexts().first().text.startsWith("20:0"))
    }

    @Test
    fun launcherStart() = keepsTheLocalCount { Robolectric.buildActivity(LaunchActivity::class.java).setup() }

    @Test
    fun bootBroadcast() = keepsTheLocalCount {
        // The intent names an explicit component, so the broadcast reaches BootCompletedReceiver
        // itself.
        app.sendBroadcast(Intent(app, BootCompletedReceiver::class.java).setAction(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test
    fun watchdogAlarm() = keepsTheLocalCount {
        app.sendBroadcast(Intent(app, ServiceRestartReceiver::class.java).setAction(ServiceRestartReceiver.ACTION_WATCHDOG))
    }
}
