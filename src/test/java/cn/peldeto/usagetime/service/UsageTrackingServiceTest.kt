/*
 * Starts UsageTrackingService through AndroidHost and checks what it sets up: device registration,
 * an unlock report on USER_PRESENT, both guard work names, watchdog and heartbeat alarms, and a
 * midnight alarm that zeroes App.usageSecondDay when fired. A second test destroys the service
 * directly and expects one 100 ms clock step to bring it back.
 */
package cn.peldeto.usagetime.service

import android.app.AlarmManager
import android.content.Intent
import androidx.work.WorkManager
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.receiver.MidnightResetReceiver
import cn.peldeto.usagetime.receiver.ServiceRestartReceiver
import cn.peldeto.usagetime.stub.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UsageTrackingServiceTest : AppTest() {

    /**
     * A getter, so each read lists the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun startedServiceJoinsReceiverServerWorkerAndAlarms() {
        AndroidHost.grantAsUser()
        UsageTrackingService.startService(app)
        AndroidHost.serveServices()
        assertTrue(UsageTrackingService.isRunning())

        assertTrue(awaitRequests("/v1/base_device/register").single().contains(AndroidHost.DEVICE_ID))
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        assertTrue(awaitRequests("/v1/base_device/is_lock").first().contains("\"is_lock\":false"))
        // There is still one registration, so the unlock report did not register the device again.
        assertEquals(1, server.device(AndroidHost.DEVICE_ID).registrations)

        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("service_guard_periodic_work").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("service_guard_one_time_work").get().size)
        val targets = alarms.map { shadowOf(it.operation).savedIntent }
        assertTrue(targets.any { it.action == ServiceRestartReceiver.ACTION_WATCHDOG })
        assertTrue(targets.any { it.action == ServiceRestartReceiver.ACTION_HEARTBEAT })
        // single fails unless exactly one alarm targets MidnightResetReceiver.
        val midnight = alarms.single { shadowOf(it.operation).savedIntent.component?.className == MidnightResetReceiver::class.java.name }

        App.usageSecondDay = 5000
        // Fires the alarm's PendingIntent by hand; runUntil's result is ignored, and the next
        // assertion catches a timeout.
        midnight.operation!!.send()
        AndroidHost.runUntil { App.usageSecondDay == 0L }
        assertEquals(0L, App.usageSecondDay)
    }

    @Test
    fun destroyedServiceAsksForARestart() {
        AndroidHost.grantAsUser()
        UsageTrackingService.startService(app)
        AndroidHost.serveServices()
        // The controller leaves AndroidHost's map without a stop request, so only a new start
        // request picked up by serveServices in the next step can bring the service back.
        AndroidHost.destroy(UsageTrackingService::class.java)
        assertFalse(UsageTrackingService.isRunning())
        AndroidHost.run(100)
        assertTrue(UsageTrackingService.isRunning())
    }
}
