/*
 * Listens for unlock, screen-off and screen-on broadcasts to drive daily usage tracking, the
 * floating timer window and reporting to the server. The companion object holds the dependencies
 * set by initialize and the one dynamically registered instance, so every instance reads the same
 * state. Call initialize before broadcasts arrive; until then, tracker and network calls are
 * skipped through null-safe calls. On unlock, the cached usage is shown at once, and a coroutine
 * then either re-locks the device when the server confirms the limit is reached or reports the
 * unlock. On screen-off, the window's seconds are captured before the window stops, then reported
 * as a lock event.
 */
package cn.peldeto.usagetime.receiver

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.handler.AppDeviceAdminReceiver
import cn.peldeto.usagetime.network.NetworkService
import cn.peldeto.usagetime.network.WsClient
import cn.peldeto.usagetime.service.FloatingWindowService
import cn.peldeto.usagetime.service.UsageTrackingService
import cn.peldeto.usagetime.tracker.UsageTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 屏幕状态广播接收器
 *
 * 监听设备解锁/锁定事件，触发使用时间统计和悬浮窗管理
 */
class ScreenStateReceiver : BroadcastReceiver() {

    /**
     * These fields are static, so the instance created by register and any other instance share
     * the same tracker, network service and registration record.
     */
    companion object {
        private const val TAG = "ScreenStateReceiver"

        // 使用统计器引用
        private var usageTracker: UsageTracker? = null

        // 网络服务引用
        private var networkService: NetworkService? = null

        // 已注册的动态广播接收器实例，注册前必须检查是否为空
        private var registeredReceiver: ScreenStateReceiver? = null

        /**
         * 初始化广播接收器所需的依赖
         *
         * @param tracker 使用统计器
         * @param service 网络服务
         */
        fun initialize(tracker: UsageTracker, service: NetworkService) {
            // Both references are replaced on every call.
            usageTracker = tracker
            networkService = service
        }

        /**
         * 动态注册广播接收器
         *
         * 注册前检查是否已注册，避免重复注册
         *
         * @param context 应用上下文
         */
        fun register(context: Context) {
            // A second register call without unregister returns here, so at most one instance is
            // registered through this path.
            if (registeredReceiver != null) {
                Log.d(TAG, "广播接收器已注册, 跳过")
                return
            }
            val receiver = ScreenStateReceiver()
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_USER_PRESENT)  // 设备解锁（Android原生广播）
                addAction(Intent.ACTION_SCREEN_OFF)    // 屏幕关闭
                addAction(Intent.ACTION_SCREEN_ON)     // 屏幕开启（Android原生广播）
            }
            // Android requires unregisterReceiver to be called on the same context that registered
            // the receiver.
            context.registerReceiver(receiver, filter)
            registeredReceiver = receiver
            Log.d(TAG, "动态广播接收器已注册")
        }

        /**
         * 注销广播接收器
         *
         * @param context 应用上下文
         */
        fun unregister(context: Context) {
            registeredReceiver?.let {
                try {
                    // If the receiver is not registered with this context, unregisterReceiver
                    // throws; the error is caught and logged.
                    context.unregisterReceiver(it)
                    Log.d(TAG, "动态广播接收器已注销")
                } catch (e: Exception) {
                    Log.e(TAG, "注销广播接收器失败", e)
                }
            }
            // This is cleared even when unregistering failed, so the next register creates and
            // registers a fresh instance.
            registeredReceiver = null
        }
    }

    /**
     * 收到广播时的回调
     *
     * BroadcastReceiver的onReceive方法在主线程执行，
     * 因此不能在其中直接执行网络请求或耗时操作。
     *
     * @param context 广播接收器的上下文
     * @param intent 收到的Intent
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "收到广播: ${intent.action}")

        // Any other action is ignored.
        when (intent.action) {
            // 设备解锁广播
            Intent.ACTION_USER_PRESENT -> {
                Log.d(TAG, "设备解锁")

                // 确保后台服务正在运行（锁定时服务可能被系统杀掉或 WebSocket 断开）
                ensureServiceRunning(context)

                // 开始计时统计
                usageTracker?.startTracking()

                // 优先使用缓存的使用时长显示悬浮窗，不等待网络请求
                FloatingWindowService.startService(context, App.usageSecondDay)

                // WebSocket 恢复使用时长上报
                WsClient.get(context).resumeUsageReport()

                // 在协程中从服务端获取最新使用时长并校正
                GlobalScope.launch {
                    // GlobalScope runs this off the main thread on the default dispatcher, and no
                    // lifecycle cancels it.
                    try {
                        // 第一步：从服务端获取最新使用时长，检查是否触发锁定
                        val usageFetched = networkService?.fetchUsageSecondDay() ?: false
                        val currentUsage = App.usageSecondDay
                        val maxUsage = App.maxUsageSecondDay

                        // 如果已从服务端取得最新时长 且 当前使用时长确实超限，则重新锁定并跳过后续上报
                        if (usageFetched && maxUsage > 0 && currentUsage >= maxUsage) {
                            Log.w(TAG, "服务端确认使用时长超限, 锁定设备! 当前: ${currentUsage}秒, 上限: ${maxUsage}秒")
                            App.usageLimitLocked = true
                            // The window stop and device lock run on the main thread.
                            withContext(Dispatchers.Main) {
                                FloatingWindowService.stopService(context)
                                reLockDevice(context)
                            }
                            return@launch
                        }

                        // 如果时长未超限，清除锁定状态，允许后续解锁通过
                        if (App.usageLimitLocked) {
                            App.usageLimitLocked = false
                            Log.d(TAG, "使用时长已不超限, 允许解锁")
                        }

                        // 第二步：时长未超限，上报本地记录的解锁时间
                        val accumulatedUsageSecondDay = networkService?.sendUnlockEvent(currentUsage) ?: -1L
                        Log.d(TAG, "服务端已使用时长: ${accumulatedUsageSecondDay} 秒")

                        // Example: the server returns 3600, so the cache becomes 3600; -1 leaves
                        // the cache unchanged.
                        if (accumulatedUsageSecondDay >= 0) {
                            App.usageSecondDay = accumulatedUsageSecondDay
                        }

                        // 在主线程创建悬浮窗
                        withContext(Dispatchers.Main) {
                            FloatingWindowService.startService(
                                context,
                                if (accumulatedUsageSecondDay >= 0) accumulatedUsageSecondDay else App.usageSecondDay
                            )
                        }
                    } catch (e: Exception) {
                        // Exceptions from either network call end up here, and the window keeps
                        // the cached value shown before the coroutine started.
                        Log.e(TAG, "发送解锁事件失败, 悬浮窗已使用缓存值显示", e)
                        // 缓存值已在上面立即显示，此处无需重复操作
                    }
                }
            }
            // 屏幕关闭广播
            Intent.ACTION_SCREEN_OFF -> {
                Log.d(TAG, "设备锁定")

                // 立即捕获当前悬浮窗计时
                val immediateUsage = FloatingWindowService.getCurrentSeconds()
                // Example: the window reports 1500, so the cache becomes 1500 and 1500 is
                // reported. A value of 0 or less is treated as the window not running, so the
                // cached value is reported instead.
                val reportDuration = if (immediateUsage > 0) {
                    App.usageSecondDay = immediateUsage
                    immediateUsage
                } else {
                    // 悬浮窗未运行时，使用缓存值上报
                    Log.d(TAG, "悬浮窗服务已停止, 使用缓存时长: ${App.usageSecondDay}秒")
                    App.usageSecondDay
                }
                // 立即停止悬浮窗服务，让用户看不见悬浮窗
                FloatingWindowService.stopService(context)

                // 锁定时确保 WebSocket 连接正常
                WsClient.get(context).ensureConnected()

                // 在协程中向服务端发送锁定事件（使用捕获的计时）
                GlobalScope.launch {
                    Log.d(TAG, "悬浮窗计时: ${reportDuration} 秒")

                    try {
                        // reportDuration is captured before the launch, so stopping the window
                        // above cannot change what is reported.
                        networkService?.sendLockEvent(reportDuration)
                        Log.d(TAG, "锁定事件发送成功")
                    } catch (e: Exception) {
                        Log.e(TAG, "锁定事件发送失败", e)
                    }
                }
            }
            // 屏幕开启广播（Android原生广播，不是DeviceAdmin回调）
            // 屏幕开启但可能尚未解锁（例如密码界面）
            Intent.ACTION_SCREEN_ON -> {
                Log.d(TAG, "屏幕亮起, 确保服务运行")

                // 确保后台服务正在运行
                ensureServiceRunning(context)

                // WebSocket 保持连接
                WsClient.get(context).ensureConnected()

                // 检查：1. 缓存值 >= 上限  2. 设备仍处于锁定状态（密码界面）
                val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                val cachedDuration = App.usageSecondDay
                val maxSeconds = App.maxUsageSecondDay
                // Example: with max 3600 and cached 3700, the result is false. With max 0, the
                // window is always allowed.
                val shouldShowFloating = maxSeconds <= 0 || cachedDuration < maxSeconds
                val isDeviceLocked = keyguardManager.isDeviceLocked

                // The window starts only when usage is under the limit and the keyguard reports
                // the device as unlocked.
                if (shouldShowFloating && !isDeviceLocked) {
                    // 只有在悬浮窗当前不可见且未正在启动时，才启动悬浮窗
                    if (!FloatingWindowService.isStartingOrVisible()) {
                        Log.d(TAG, "屏幕亮起且设备已解锁但悬浮窗不可见, 启动悬浮窗")
                        FloatingWindowService.startService(context, App.usageSecondDay)
                    }
                } else {
                    Log.d(TAG, "屏幕亮起, 从服务端获取最新使用时长 (cacheIndicatesLock=${!shouldShowFloating}, isDeviceLocked=$isDeviceLocked)")
                    // Otherwise no window is shown; only a server refresh runs, and its result is
                    // discarded here.
                    GlobalScope.launch {
                        try {
                            networkService?.fetchUsageSecondDay()
                        } catch (e: Exception) {
                            Log.e(TAG, "获取服务端使用时长失败", e)
                        }
                    }
                }
            }
        }
    }

    /**
     * 确保后台服务正在运行
     *
     * 当解锁或屏幕亮起时，确保 UsageTrackingService 和 WebSocket 都在运行。
     * 服务被杀或 WebSocket 断开后可以自动恢复。
     *
     * @param context 应用上下文
     */
    private fun ensureServiceRunning(context: Context) {
        // 确保 UsageTrackingService 在运行
        if (!UsageTrackingService.isRunning()) {
            // This checks the service's own running flag, so a restart happens only when that flag
            // reports it stopped.
            Log.d(TAG, "服务未运行, 重新启动")
            UsageTrackingService.startService(context)
        }

        // 确保 WebSocket 连接正常
        if (!WsClient.get(context).isConnected()) {
            // This reconnects only when isConnected is false. The screen-on branch also calls
            // ensureConnected on its own after this method.
            Log.d(TAG, "WebSocket 未连接, 重新连接")
            WsClient.get(context).ensureConnected()
        }
    }

    /**
     * 在设备管理器已激活时立即重新锁定设备
     *
     * 当服务端确认使用时长超限时调用
     *
     * @param context 应用上下文
     */
    private fun reLockDevice(context: Context) {
        try {
            // The safe cast gives null when the service is unavailable, which leaves the admin
            // check below false.
            val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            val adminComponent = ComponentName(context, AppDeviceAdminReceiver::class.java)

            // lockNow runs only when AppDeviceAdminReceiver is an active device admin; otherwise
            // nothing happens.
            if (devicePolicyManager?.isAdminActive(adminComponent) == true) {
                devicePolicyManager.lockNow()
            }
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so the calling coroutine still returns normally.
            Log.e(TAG, "重新锁定设备失败", e)
        }
    }
}
