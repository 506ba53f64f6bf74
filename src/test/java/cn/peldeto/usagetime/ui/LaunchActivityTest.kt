/*
 * Launches LaunchActivity as the launcher would and walks its permission chain through Robolectric
 * shadows. The helpers read the showing dialog's title, press a dialog button and answer a
 * settings screen that the activity started for result; each idles the main looper so the
 * activity's next step runs before the test looks again. The tests cover the theme and first
 * request, the full grant chain ending in a running service and window, a denial recovered in
 * settings, a one-time auto-start prompt and a one-time interruption prompt.
 */
package cn.peldeto.usagetime.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.R
import cn.peldeto.usagetime.service.UsageTrackingService
import cn.peldeto.usagetime.stub.AndroidHost
import cn.peldeto.usagetime.util.KeepAliveHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

class LaunchActivityTest : AppTest() {

    /**
     * Uses the package's launch intent and setup(), which takes the activity through create, start
     * and resume.
     */
    private fun launch(): ActivityController<LaunchActivity> =
        Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    private fun dialogTitle(): String? {
        val dialog = ShadowDialog.getLatestDialog() ?: return null
        // Answers null when the latest dialog was dismissed, so an earlier dialog is not taken for
        // the current one.
        return if (dialog.isShowing) dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() else null
    }

    private fun click(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs what the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The settings screen that the chain opened comes back, after the user did [userAction] there. */
    private fun returnFrom(activity: Activity, action: String, userAction: () -> Unit) {
        // Consumes the recorded start, so the next call sees the next screen that the chain opens.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // The user's change comes before the result, so whatever the activity checks on return
        // already reflects it.
        userAction()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsFromTheLauncherWithItsThemeAndAsksFirstForNotifications() {
        val activity = launch().get()
        assertTrue(app is App)
        val translucent = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        assertTrue(translucent.getBoolean(0, false))
        assertEquals(R.style.Theme_UsageTime_Transparent, app.packageManager.getActivityInfo(activity.componentName, 0).theme)
        // Nothing is granted in this test, and the first request holds notifications alone.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun freshInstallWalksTheWholeChainToTheRunningApp() {
        val activity = launch().get()
        val permissions = shadowOf(activity).lastRequestedPermission
        // Granted before the callback, so the permission is already held when the callback runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()

        // The overlay screen follows the notification result directly, with no dialog pressed in
        // between.
        returnFrom(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION) { ShadowSettings.setCanDrawOverlays(true) }
        assertEquals("关闭电池优化", dialogTitle())
        click(DialogInterface.BUTTON_POSITIVE)
        // This is the battery-optimization request screen, where the app is set to ignore
        // optimizations.
        returnFrom(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        }
        assertEquals("需要设备管理员权限", dialogTitle())
        click(DialogInterface.BUTTON_POSITIVE)
        returnFrom(activity, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN) { AndroidHost.activateDeviceAdmin() }

        assertTrue(activity.isFinishing)
        // Starts the services that the finishing activity asked for.
        AndroidHost.serveServices()
        assertTrue(UsageTrackingService.isRunning())
        val unlock = awaitRequests("/v1/base_device/is_lock").first()
        // The request body serves as the failure message.
        assertTrue(unlock, unlock.contains("\"is_lock\":false"))
        assertTrue(AndroidHost.runUntil { AndroidHost.windowTexts().isNotEmpty() })
    }

    @Test
    fun notificationsGrantedInSettingsAfterADenialStillStartTheApp() {
        val activity = launch().get()
        val permissions = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("需要通知权限", dialogTitle())
        click(DialogInterface.BUTTON_POSITIVE)
        // grantAsUser grants every remaining step at once, so the chain ends on return.
        returnFrom(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS) { AndroidHost.grantAsUser() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun autoStartManagerIsAskedForOnce() {
        // In this test, this manufacturer brings up the auto-start dialog.
        ShadowBuild.setManufacturer("Xiaomi")
        AndroidHost.grantAsUser()
        launch()
        assertEquals("允许自启动", dialogTitle())
        click(DialogInterface.BUTTON_NEGATIVE)
        // Clears the latest dialog, so the second launch's check sees only its own.
        ShadowDialog.reset()
        launch()
        assertNull(dialogTitle())
    }

    @Test
    fun protectionPromptShowsOnceAfterAnInterruption() {
        AndroidHost.grantAsUser()
        // The last heartbeat before the process was gone for half an hour.
        app.getSharedPreferences("keep_alive_prefs", 0).edit()
            .putLong("last_heartbeat", System.currentTimeMillis() - 30 * 60_000).commit()
        // The stored 30-minute gap makes this heartbeat count as an interruption, as
        // KeepAliveHelperTest shows.
        KeepAliveHelper.markHeartbeat(app)
        val first = launch().get()
        assertEquals("检测到服务曾被中断", dialogTitle())
        click(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(first.isFinishing)
        ShadowDialog.reset()
        val second = launch().get()
        // The prompt shows once: the second launch shows no dialog and still finishes.
        assertNull(dialogTitle())
        assertTrue(second.isFinishing)
    }
}
