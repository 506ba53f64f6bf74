/*
 * Each test grants the user permissions, triggers one entry point and then requires the whole app
 * to come up.
 */
package cn.peldeto.usagetime.receiver

import android.content.Intent
import android.net.Uri
import android.service.quicksettings.TileService
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.service.LaunchTileService
import cn.peldeto.usagetime.service.UsageTrackingService
import cn.peldeto.usagetime.stub.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The ways the system starts the app besides the launcher: boot, the secret dial code, the tile. */
class EntryPointsTest : AppTest() {

    /**
     * The app counts as running only when the tracking service exists, a floating window shows
     * text and the server has received at least one lock or unlock report.
     */
    private fun appRuns(): Boolean {
        AndroidHost.run(100)
        return UsageTrackingService.isRunning() &&
            AndroidHost.runUntil { AndroidHost.windowTexts().isNotEmpty() } &&
            awaitRequests("/v1/base_device/is_lock").isNotEmpty()
    }

    @Test
    fun bootCompletedStartsTheApp() {
        AndroidHost.grantAsUser()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(appRuns())
    }

    /** The dialer's broadcast, sent to the receiver that the package manager finds for it. */
    private fun dial(code: String): Boolean {
        val intent = Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://$code"))
        // The package manager must resolve exactly one receiver for the code; an unknown code
        // resolves none and nothing is sent.
        val receiver = app.packageManager.queryBroadcastReceivers(intent, 0).singleOrNull() ?: return false
        // Setting the class makes the broadcast explicit, so it reaches the receiver that was
        // found.
        app.sendBroadcast(intent.setClassName(app, receiver.activityInfo.name))
        return true
    }

    @Test
    fun secretDialCodeStartsTheAppAndOtherCodesDoNot() {
        AndroidHost.grantAsUser()
        assertFalse(dial("999999"))
        assertTrue(dial("141126"))
        assertTrue(appRuns())
    }

    @Test
    fun quickSettingsTileStartsTheApp() {
        AndroidHost.grantAsUser()
        // The tile is found as the system finds it, through its ACTION_QS_TILE service entry, and
        // must be LaunchTileService. Its onClick is then called directly.
        val tile = app.packageManager.queryIntentServices(Intent(TileService.ACTION_QS_TILE).setPackage(app.packageName), 0).single()
        assertEquals(LaunchTileService::class.java.name, tile.serviceInfo.name)
        Robolectric.buildService(LaunchTileService::class.java).create().get().onClick()
        assertTrue(appRuns())
    }
}
