/*
 * Checks that the watchdog and heartbeat broadcasts to ServiceRestartReceiver bring the tracking
 * service back after it was destroyed.
 */
package cn.peldeto.usagetime.receiver

import android.app.AlarmManager
import android.content.Intent
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.service.UsageTrackingService
import cn.peldeto.usagetime.stub.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServiceRestartReceiverTest : AppTest() {

    /**
     * Counts the scheduled alarms whose PendingIntent carries the given action.
     */
    private fun alarmsFor(action: String) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .count { shadowOf(it.operation).savedIntent.action == action }

    private fun fire(action: String) {
        app.sendBroadcast(Intent(app, ServiceRestartReceiver::class.java).setAction(action))
        AndroidHost.run(100)
    }

    @Test
    fun watchdogAndHeartbeatRestartTheServiceMarkAHeartbeatAndRearm() {
        AndroidHost.grantAsUser()
        for (action in listOf(ServiceRestartReceiver.ACTION_WATCHDOG, ServiceRestartReceiver.ACTION_HEARTBEAT)) {
            AndroidHost.destroy(UsageTrackingService::class.java)
            fire(action)
            assertTrue(action, UsageTrackingService.isRunning())
            // Exactly one alarm per action must be armed afterwards, so rearming does not stack
            // duplicates.
            assertEquals(action, 1, alarmsFor(action))
        }
        // The keep-alive heartbeat time must have been written by the broadcasts.
        assertTrue(app.getSharedPreferences("keep_alive_prefs", 0).getLong("last_heartbeat", 0) > 0)
    }
}
