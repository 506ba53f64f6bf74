/*
 * Checks the floating usage window: its elapsed and remaining times, its colours, its remembered
 * position, recovery from a refused start, and what happens at the limit.
 */
package cn.peldeto.usagetime.service

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.stub.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FloatingWindowServiceTest : AppTest() {

    private fun texts() = AndroidHost.windowTexts().map { it.text.toString() }

    private fun touch(window: View, action: Int, x: Float, y: Float) {
        // Both times are the current uptime, so the event is dispatched as if it happened now.
        window.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    }

    @Test
    fun windowCountsTheDayAgainstTheLimitAndKeepsWhereItWasDragged() {
        AndroidHost.grantAsUser()
        App.maxUsageSecondDay = 3600
        FloatingWindowService.startService(app, 1200)
        AndroidHost.run(1000)
        // Started at 1200 seconds with a 3600-second limit, one second later it shows 1201 s
        // elapsed as 20:01 and 2399 s left as 39:59.
        assertEquals(listOf("20:01", "39:59"), texts())
        assertEquals(Color.RED, AndroidHost.windowTexts().first().currentTextColor) // no server link yet

        val window = AndroidHost.windowTexts().first().parent as View
        // Dragging from 200,300 to 250,320 moves the window by 50 and 20. After a restart it must
        // sit at 150,120, so the position outlives stopService.
        touch(window, MotionEvent.ACTION_DOWN, 200f, 300f)
        touch(window, MotionEvent.ACTION_MOVE, 250f, 320f)
        touch(window, MotionEvent.ACTION_UP, 250f, 320f)
        FloatingWindowService.stopService(app)
        assertTrue(texts().isEmpty())
        FloatingWindowService.startService(app, 1300)
        AndroidHost.run(100)
        val params = (AndroidHost.windowTexts().first().parent as View).layoutParams as WindowManager.LayoutParams
        assertEquals(150 to 120, params.x to params.y)
        // The restart's new count of 1300 seconds shows as 21:40.
        assertEquals("21:40", texts().first())
    }

    @Test
    fun aRefusedStartDoesNotBlockTheNextAndAStartWithoutADurationKeepsTheCount() {
        AndroidHost.grantAsUser()
        val inBackground = object : ContextWrapper(app) {
            // Throws as the platform does for a service start from the background.
            override fun startService(service: Intent?): ComponentName? = throw IllegalStateException("app is in background")
        }
        assertThrows(IllegalStateException::class.java) { FloatingWindowService.startService(inBackground, 1200) }
        // The refused start must not leave the service marked as starting, which would block this
        // start.
        FloatingWindowService.startService(app, 1200)
        AndroidHost.run(1000)
        // Without a duration the running count goes on, at about 1202 seconds, shown as 20:0
        // followed by a digit.
        FloatingWindowService.startService(app)
        AndroidHost.run(1000)
        assertTrue(texts().toString(), texts().first().startsWith("20:0"))
    }

    @Test
    fun lastFiveMinutesShowOrange() {
        AndroidHost.grantAsUser()
        App.maxUsageSecondDay = 3600
        // With 3600 allowed, 3400 plus one second leaves 199 seconds, inside the last 300, so the
        // count turns orange.
        FloatingWindowService.startService(app, 3400)
        AndroidHost.run(1000)
        assertEquals(Color.parseColor("#FFA500"), AndroidHost.windowTexts().first().currentTextColor)
    }

    @Test
    fun reachingTheLimitReportsTheLockLocksTheScreenAndHidesTheWindow() {
        AndroidHost.grantAsUser()
        // Five seconds after 1200, the count reaches the 1205 limit. The window must go, one lock
        // report with 1205 seconds must reach the server, and the screen must lock.
        App.maxUsageSecondDay = 1205
        FloatingWindowService.startService(app, 1200)
        AndroidHost.run(5000, step = 1000)
        assertTrue(AndroidHost.runUntil { texts().isEmpty() })
        val lock = received("/v1/base_device/is_lock").single()
        assertTrue(lock, lock.contains("\"is_lock\":true") && lock.contains("\"usage_second_day\":1205"))
        assertTrue(app.getSystemService(KeyguardManager::class.java).isDeviceLocked)
    }
}
