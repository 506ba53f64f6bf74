/*
 * Walks the user through a fixed chain of permission steps, then starts the tracking and floating
 * window services and closes itself. The order is notification, auto-start (asked once), overlay,
 * battery optimization and device admin, then an optional service protection prompt and the final
 * start. Each step either passes straight on when its condition already holds, or hands off to a
 * dialog button or an activity-result launcher whose callback calls the next check. Only the
 * notification step can end the flow through finish() without starting anything. All other steps
 * can be skipped or cancelled.
 */
package cn.peldeto.usagetime.ui

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.handler.AppDeviceAdminReceiver
import cn.peldeto.usagetime.network.NetworkService
import cn.peldeto.usagetime.service.FloatingWindowService
import cn.peldeto.usagetime.service.UsageTrackingService
import cn.peldeto.usagetime.tracker.UsageTracker
import cn.peldeto.usagetime.util.AutoStartHelper
import cn.peldeto.usagetime.util.KeepAliveHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动引导页面
 * 负责检查和请求必要的权限:
 * 1. 通知权限
 * 2. 自启动权限
 * 3. 悬浮窗权限
 * 4. 电池优化忽略(防杀)
 * 5. 设备管理员权限(远程功能)
 * 权限获取成功后启动服务并退出
 */
class LaunchActivity : AppCompatActivity() {

    companion object {
        private const val REQUEST_ENABLE_DEVICE_ADMIN = 1001
        // The SDK has no public action for the recent apps screen; SystemUI answers this one.
        private const val ACTION_RECENT_APPS = "com.android.systemui.recent.action.TOGGLE_RECENTS"
    }

    /**
     * 通知权限请求启动器
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Granting continues the chain. Denying shows a rationale whose only exits are opening
            // settings (checked again on return) or finish(), so the services are never started
            // without the notification permission.
            checkAutoStart()
        } else {
            showPermissionRationale()
        }
    }

    /**
     * 通知权限设置页启动器: 从设置页返回后重新检查通知权限
     */
    private val notificationSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The settings page returns no useful result code, so the permission itself is checked
        // again. The rationale keeps coming back until the permission is granted or the dialog is
        // dismissed.
        if (checkNotificationPermission()) checkAutoStart() else showPermissionRationale()
    }

    /**
     * 悬浮窗权限请求启动器
     */
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The chain moves on whether or not overlay access was granted, because overlay access is
        // not checked again here.
        checkBatteryOptimization()
    }

    /**
     * 电池优化请求启动器
     */
    private val batteryOptimizationLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result is ignored; the device admin step runs next either way.
        checkDeviceAdmin()
    }

    /**
     * 设备管理员权限请求启动器
     */
    private val deviceAdminLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // 无论结果如何，都进入下一步
        startService()
    }

    /**
     * The launchers above are property initializers, so they are registered during construction.
     * registerForActivityResult requires registration before the activity is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 使用透明全屏窗口
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A fullscreen window with a transparent background makes the activity itself invisible,
        // so only its dialogs and the system screens it opens are seen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 开始权限检查流程
        if (checkNotificationPermission()) {
            checkAutoStart()
        } else {
            // On API 33 and above this opens the system permission prompt. Its answer arrives in
            // notificationPermissionLauncher.
            requestNotificationPermission()
        }
    }

    /**
     * 检查通知权限是否已授予
     */
    private fun checkNotificationPermission(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions
        // need no grant, so they count as granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * 请求通知权限(Android 13+)
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            checkAutoStart()
        }
    }

    /**
     * 检查自启动权限
     */
    private fun checkAutoStart() {
        // The auto_start_prompted flag in launch_prefs remembers that this dialog was already
        // shown.
        val prefs = getSharedPreferences("launch_prefs", Context.MODE_PRIVATE)
        // 只在有自启动设置的 ROM 上询问一次
        if (!prefs.getBoolean("auto_start_prompted", false) && AutoStartHelper.hasAutoStartSettings()) {
            // The flag is saved before the dialog appears, so pressing Skip, cancelling or leaving
            // still counts as prompted. The dialog is never shown again from this path.
            prefs.edit().putBoolean("auto_start_prompted", true).apply()
            showAutoStartDialog()
        } else {
            checkOverlayPermission()
        }
    }

    /**
     * 显示自启动提示对话框
     */
    private fun showAutoStartDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("允许自启动")
            .setMessage("为确保后台监测服务稳定运行，请在系统自启动管理中允许此应用自启动。")
            .setPositiveButton("去设置") { _, _ ->
                if (!AutoStartHelper.openAutoStartSettings(this)) {
                    // openAutoStartSettings returns false when it could not open a vendor screen.
                    // In that case the app details page is opened instead.
                    openAppSettings()
                }
                // The chain continues at once instead of waiting for the user to return from
                // settings, so the next step's screen is launched right away.
                checkOverlayPermission()
            }
            .setNegativeButton("跳过") { _, _ ->
                checkOverlayPermission()
            }
            .setOnCancelListener {
                checkOverlayPermission()
            }
            .show()
    }

    /**
     * 检查悬浮窗权限
     */
    private fun checkOverlayPermission() {
        if (Settings.canDrawOverlays(this)) {
            checkBatteryOptimization()
        } else {
            requestOverlayPermission()
        }
    }

    /**
     * 请求悬浮窗权限
     */
    private fun requestOverlayPermission() {
        // The package: URI opens this app's own entry in the overlay permission list rather than
        // the full list.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        overlayPermissionLauncher.launch(intent)
    }

    /**
     * 检查电池优化设置
     */
    private fun checkBatteryOptimization() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // If the app is already exempt from battery optimization, the explanation dialog is
        // skipped.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            checkDeviceAdmin()
        } else {
            showBatteryOptimizationDialog()
        }
    }

    /**
     * 显示电池优化提示对话框
     */
    private fun showBatteryOptimizationDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("关闭电池优化")
            .setMessage("为确保后台监测服务稳定运行，需要将此应用加入电池优化白名单，防止系统因省电策略关闭应用。")
            .setPositiveButton("去设置") { _, _ ->
                requestIgnoreBatteryOptimizations()
            }
            .setNegativeButton("跳过") { _, _ ->
                checkDeviceAdmin()
            }
            .setOnCancelListener {
                checkDeviceAdmin()
            }
            .show()
    }

    /**
     * 请求忽略电池优化
     */
    private fun requestIgnoreBatteryOptimizations() {
        // launch throws when no activity handles the direct request. The catch then opens the
        // general optimization list instead.
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            batteryOptimizationLauncher.launch(intent)
        } catch (e: Exception) {
            // 如果直接请求失败,跳转到电池优化设置列表
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            // A plain startActivity gives no result callback, so the device admin step is started
            // right after the list is opened.
            startActivity(intent)
            checkDeviceAdmin()
        }
    }

    /**
     * 检查设备管理员权限
     */
    private fun checkDeviceAdmin() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The same ComponentName is built again in requestDeviceAdmin. Both refer to the
        // AppDeviceAdminReceiver admin component.
        val componentName = ComponentName(this, AppDeviceAdminReceiver::class.java)

        if (dpm.isAdminActive(componentName)) {
            startService()
        } else {
            showDeviceAdminDialog()
        }
    }

    /**
     * 显示设备管理员授权对话框
     */
    private fun showDeviceAdminDialog() {
        // Skipping or cancelling still starts the service, so device admin is optional, unlike the
        // notification permission.
        MaterialAlertDialogBuilder(this)
            .setTitle("需要设备管理员权限")
            .setMessage("此应用需要设备管理员权限才能实现远程锁定设备功能。请在下一步中激活设备管理员。")
            .setPositiveButton("激活") { _, _ ->
                requestDeviceAdmin()
            }
            .setNegativeButton("跳过") { _, _ ->
                startService()
            }
            .setOnCancelListener {
                startService()
            }
            .show()
    }

    /**
     * 请求设备管理员权限
     */
    private fun requestDeviceAdmin() {
        val componentName = ComponentName(this, AppDeviceAdminReceiver::class.java)
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName)
        // EXTRA_ADD_EXPLANATION is the text that the system activation screen shows to the user.
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "允许此应用远程锁定设备屏幕")
        deviceAdminLauncher.launch(intent)
    }

    /**
     * 显示权限说明对话框
     */
    private fun showPermissionRationale() {
        // Both Cancel and back end the flow, so services are not started on this path.
        MaterialAlertDialogBuilder(this)
            .setTitle("需要通知权限")
            .setMessage("此应用需要通知权限才能在后台运行监测服务。请在系统设置中允许通知权限。")
            .setPositiveButton("去设置") { _, _ ->
                openAppSettings(notificationSettingsLauncher)
            }
            .setNegativeButton("取消") { _, _ ->
                finish()
            }
            .setOnCancelListener {
                finish()
            }
            .show()
    }

    /**
     * 打开应用设置页面
     */
    private fun openAppSettings(launcher: ActivityResultLauncher<Intent>? = null) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        // With a launcher, returning from settings triggers that launcher's callback. Without one,
        // the page is opened with no follow-up.
        if (launcher != null) launcher.launch(intent) else startActivity(intent)
    }

    /**
     * 启动服务并退出
     */
    private fun startService() {
        // This is the last step of the chain. A true result from shouldShowProtectionPrompt adds
        // one more dialog before the services start.
        if (KeepAliveHelper.shouldShowProtectionPrompt(this)) {
            showServiceProtectionDialog()
        } else {
            startServiceInternal()
        }
    }

    /**
     * 服务曾被中断时, 提示用户进行进程保护操作
     */
    private fun showServiceProtectionDialog() {
        // markPromptShown runs before the dialog is built, so a dismissed dialog is still
        // recorded.
        KeepAliveHelper.markPromptShown(this)

        // A null manufacturer becomes an empty string, which matches no brand substring. For
        // example, "samsung" also matches nothing, and both get the generic tip in the else
        // branch.
        val manufacturer = Build.MANUFACTURER?.lowercase()?.trim() ?: ""
        val lockTip = when {
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") ->
                "在最近任务列表中, 长按本应用卡片并点击「锁定」图标 (小米/红米)"
            manufacturer.contains("huawei") || manufacturer.contains("honor") ->
                "在最近任务列表中, 下拉本应用卡片锁定 (华为/荣耀)"
            manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus") ->
                "在最近任务列表中, 下拉本应用卡片锁定 (OPPO/Realme/OnePlus)"
            manufacturer.contains("vivo") || manufacturer.contains("iqoo") ->
                "在最近任务列表中, 长按本应用卡片选择「锁定」 (vivo/iQOO)"
            else ->
                "在最近任务列表中, 锁定本应用卡片防止被清理"
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("检测到服务曾被中断")
            .setMessage("后台服务在运行期间被系统或清理工具中断过。为提升稳定性, 建议进行以下操作:\n\n" +
                "1. $lockTip\n" +
                "2. 确认已允许自启动\n" +
                "3. 确认已关闭电池优化\n\n" +
                "是否前往最近任务列表进行锁定?")
            .setPositiveButton("去锁定") { _, _ ->
                openRecentApps()
                // startServiceInternal finishes this activity right after the recents screen is
                // requested, so the user is left on that screen.
                startServiceInternal()
            }
            .setNegativeButton("仅检查权限") { _, _ ->
                recheckPermissions()
            }
            .setNeutralButton("跳过") { _, _ ->
                startServiceInternal()
            }
            .setOnCancelListener {
                startServiceInternal()
            }
            .show()
    }

    private fun openRecentApps() {
        try {
            val intent = Intent(ACTION_RECENT_APPS)
            // FLAG_ACTIVITY_NEW_TASK starts the SystemUI component in its own task rather than in
            // this one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e: Exception) {
            // The action may not resolve on every ROM. Failure is only logged, and the service
            // still starts in the caller.
            Log.w("LaunchActivity", "无法打开最近任务列表, 请手动进入", e)
        }
    }

    /**
     * Battery optimization is checked before auto-start. Each dialog then continues through the
     * normal chain; for example, battery leads to device admin and then back to startService.
     */
    private fun recheckPermissions() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            showBatteryOptimizationDialog()
        } else if (AutoStartHelper.hasAutoStartSettings()) {
            // This call ignores the auto_start_prompted flag, so the dialog can appear here even
            // after it was shown once.
            showAutoStartDialog()
        } else {
            startServiceInternal()
        }
    }

    private fun startServiceInternal() {
        // resetKillCount is called before any service starts.
        KeepAliveHelper.resetKillCount(this)
        UsageTrackingService.startService(this)
        val usageTracker = UsageTracker.getInstance(this)
        val networkService = NetworkService.getInstance(this)
        usageTracker.startTracking()

        // The floating window first starts with the local App.usageSecondDay value, so it appears
        // without waiting for the network. It is started again once the request finishes.
        FloatingWindowService.startService(applicationContext, App.usageSecondDay)

        // GlobalScope is not tied to this activity, so the request outlives the finish() below.
        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default.
        GlobalScope.launch {
            try {
                val serverTime = networkService.sendUnlockEvent(App.usageSecondDay)
                // A non-negative server value replaces the shared App.usageSecondDay before the
                // window is restarted; -1 (request failed, event cached) keeps the local value.
                if (serverTime >= 0) App.usageSecondDay = serverTime
                // applicationContext is used because the activity may already be destroyed by the
                // time the request returns.
                withContext(Dispatchers.Main) {
                    FloatingWindowService.startService(applicationContext, App.usageSecondDay)
                }
            } catch (e: Exception) {
                // After any exception the window is still restarted with the current shared value.
                // So the window gets its second start whatever the request does.
                withContext(Dispatchers.Main) {
                    FloatingWindowService.startService(applicationContext, App.usageSecondDay)
                }
            }
        }

        // finish() runs right after the coroutine is launched and does not wait for the network
        // reply.
        finish()
    }
}
