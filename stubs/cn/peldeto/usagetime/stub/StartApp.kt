/*
 * THE START: runs UsageTime under Robolectric, its host, as Android would run it on a phone, against
 * the stand-in server (StandInServer, started here unless -Dusagetime.server names a running one).
 * It does the host's part and no more: the permissions a user grants, the launcher start of
 * LaunchActivity, the services the app asks for, the clock, and screen-off, screen-on and
 * user-present broadcasts a few seconds apart. It prints the app's log and the floating window's
 * text. No assertions: this is the app running. Command: see README.md.
 */
package cn.peldeto.usagetime.stub

import android.app.KeyguardManager
import android.content.Intent
import cn.peldeto.usagetime.ui.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        if (System.getProperty("usagetime.server") == null) {
            val limit = System.getProperty("usagetime.limit")?.toLong() ?: 3600L
            System.setProperty("usagetime.server", StandInServer(limit).start())
        }
        println("[host] server: ${System.getProperty("usagetime.server")}")
        val app = AndroidHost.app
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))

        AndroidHost.bootDevice()
        AndroidHost.grantAsUser()
        println("[host] launcher starts LaunchActivity")
        Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        live(8)

        println("[host] screen off")
        keyguard.setIsDeviceLocked(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        live(3)
        println("[host] screen on")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        live(3)
        println("[host] user present (unlocked)")
        keyguard.setIsDeviceLocked(false)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        live(System.getProperty("usagetime.seconds")?.toInt() ?: 25)
    }

    /** Lets the app run for [seconds] of real time, printing the floating window's text each second. */
    private fun live(seconds: Int) {
        repeat(seconds) {
            AndroidHost.run(1000, step = 100, realStep = 100)
            println("[host] window: ${windowText()}")
        }
    }

    private fun windowText(): String =
        AndroidHost.windowTexts().joinToString(" | ") { "\"${it.text}\" #%06X".format(it.currentTextColor and 0xFFFFFF) }
            .ifEmpty { "(hidden)" }
}
