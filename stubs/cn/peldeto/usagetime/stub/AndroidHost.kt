/*
 * STAND-IN for the parts of Android that Robolectric, the app's host here, leaves to its caller:
 * the permissions a user grants on first launch, starting and stopping the services that the app
 * asks for, and running the main thread's queue as time passes.
 */
package cn.peldeto.usagetime.stub

import android.Manifest
import android.app.Application
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import cn.peldeto.usagetime.handler.AppDeviceAdminReceiver
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

object AndroidHost {

    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    val app: Application get() = RuntimeEnvironment.getApplication()

    const val DEVICE_ID = "robolectric-device-1"

    /** The device itself: its ANDROID_ID and a battery level. */
    fun bootDevice(batteryLevel: Int = 80) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, batteryLevel)
    }

    /** What a user allows on the first launch: notifications, overlay, battery, exact alarms, device admin. */
    fun grantAsUser(deviceAdmin: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        if (deviceAdmin) activateDeviceAdmin()
    }

    fun activateDeviceAdmin() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setActiveAdmin(ComponentName(app, AppDeviceAdminReceiver::class.java))
    }

    /** Starts (or hands the new start to) each service the app asked for; destroys stopped ones. */
    fun serveServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val running = services[name]
            if (running != null) {
                running.withIntent(intent).startCommand(0, ++startId)
            } else {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(name) as Class<Service>
                services[name] = Robolectric.buildService(type, intent).create().startCommand(0, ++startId)
            }
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
    }

    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type.name]?.get())

    fun destroy(type: Class<out Service>) {
        services.remove(type.name)?.destroy()
    }

    /** Runs the main thread for [millis] of clock time in steps, waiting [realStep] ms of real time each step. */
    fun run(millis: Long, step: Long = 100, realStep: Long = 0) {
        var left = millis
        do {
            serveServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            serveServices()
            if (realStep > 0) Thread.sleep(realStep)
            left -= step
        } while (left > 0)
    }

    /** Runs the main thread until [done] holds, giving background threads real time; false on timeout. */
    fun runUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        repeat((timeoutMillis / 50).toInt()) {
            run(50, step = 50, realStep = 50)
            if (done()) return true
        }
        return false
    }

    /** The text views of the app's floating windows, as the window manager holds them. */
    fun windowTexts(): List<TextView> {
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        return windowManager.views.filterIsInstance<ViewGroup>().flatMap { group ->
            (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<TextView>()
        }
    }

    /** Forgets the services of the previous run. */
    fun reset() {
        services.clear()
        startId = 0
    }
}
