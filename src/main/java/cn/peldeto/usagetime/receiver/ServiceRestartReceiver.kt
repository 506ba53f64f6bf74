/*
 * Keeps the usage-tracking service, the WebSocket link and the floating window alive through
 * alarm-driven broadcasts to this receiver. The schedule functions arm one-shot exact alarms, and
 * onReceive re-arms the matching alarm after each watchdog or heartbeat run, so each run sets up
 * the next one. Both handlers record a heartbeat, restart the tracking service if it is not
 * running, and reconnect the WebSocket if it is down. The watchdog and restart paths also check
 * the keyguard, and when the device is unlocked but the window is neither starting nor visible,
 * they start the window on a coroutine. The heartbeat also re-arms the watchdog, so a broken
 * watchdog chain recovers at the next heartbeat.
 */
package cn.peldeto.usagetime.receiver

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.network.NetworkService
import cn.peldeto.usagetime.network.WsClient
import cn.peldeto.usagetime.service.FloatingWindowService
import cn.peldeto.usagetime.service.UsageTrackingService
import cn.peldeto.usagetime.util.KeepAliveHelper

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 服务重启接收器
 * 处理定时任务:
 *   1. 服务重启
 *   2. Watchdog 看门狗检查 (每2分钟, 确保服务存活 + 锁屏/解锁状态修正)
 *   3. 心跳 (每5分钟, 记录心跳时间)
 *
 * 看门狗同时处理锁屏状态修正:
 *   由看门狗每2分钟验证一次设备锁屏状态与悬浮窗状态是否一致。
 */
class ServiceRestartReceiver : BroadcastReceiver() {

    companion object {
        /**
         * These actions, together with this receiver's class and the request codes below, are what
         * the schedule and cancel functions rebuild, so both sides resolve to the same
         * PendingIntent.
         */
        const val ACTION_RESTART = "cn.peldeto.usagetime.ACTION_RESTART_SERVICE"
        const val ACTION_WATCHDOG = "cn.peldeto.usagetime.ACTION_WATCHDOG_CHECK"
        const val ACTION_HEARTBEAT = "cn.peldeto.usagetime.ACTION_HEARTBEAT"

        private const val TAG = "ServiceRestartReceiver"
        private const val WATCHDOG_INTERVAL_MS = 2 * 60 * 1000L  // 每2分钟检查一次
        private const val HEARTBEAT_INTERVAL_MS = 5 * 60 * 1000L  // 心跳每5分钟
        /**
         * Each alarm gets its own request code, so its PendingIntent stays apart from the other
         * alarm's PendingIntent.
         */
        private const val WATCHDOG_REQUEST_CODE = 3001
        private const val HEARTBEAT_REQUEST_CODE = 3002

        /**
         * 调度看门狗检查（每2分钟）
         */
        fun scheduleWatchdog(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, ServiceRestartReceiver::class.java).apply {
                action = ACTION_WATCHDOG
            }
            // FLAG_UPDATE_CURRENT reuses any matching PendingIntent, and setting an alarm with an
            // existing PendingIntent replaces the earlier alarm. Calling this repeatedly therefore
            // leaves one pending watchdog and never stacks several.
            val pendingIntent = PendingIntent.getBroadcast(
                context, WATCHDOG_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Scheduling an exact alarm can throw, for example a SecurityException when
            // exact-alarm permission is missing on newer Android. The failure is only logged, and
            // no watchdog stays armed until something calls this again.
            try {
                // 使用 setExactAndAllowWhileIdle 确保精确唤醒，即使设备在 Doze 模式
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS,
                    pendingIntent
                )
                Log.d(TAG, "Watchdog 已调度: ${WATCHDOG_INTERVAL_MS / 1000}秒后检查")
            } catch (e: Exception) {
                Log.e(TAG, "调度 Watchdog 失败", e)
            }
        }

        /**
         * 取消看门狗
         */
        fun cancelWatchdog(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, ServiceRestartReceiver::class.java).apply {
                action = ACTION_WATCHDOG
            }
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches,
            // so cancelling an alarm that was never scheduled does nothing.
            val pendingIntent = PendingIntent.getBroadcast(
                context, WATCHDOG_REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                Log.d(TAG, "Watchdog 已取消")
            }
        }

        /**
         * 调度心跳（每5分钟）
         */
        fun scheduleHeartbeat(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, ServiceRestartReceiver::class.java).apply {
                action = ACTION_HEARTBEAT
            }
            // This uses the same replace-not-stack behaviour as the watchdog, keyed by
            // HEARTBEAT_REQUEST_CODE.
            val pendingIntent = PendingIntent.getBroadcast(
                context, HEARTBEAT_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL_MS,
                    pendingIntent
                )
                Log.d(TAG, "心跳已调度: ${HEARTBEAT_INTERVAL_MS / 1000}秒后检查")
            } catch (e: Exception) {
                Log.e(TAG, "调度心跳失败", e)
            }
        }

        /**
         * 取消心跳
         */
        fun cancelHeartbeat(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, ServiceRestartReceiver::class.java).apply {
                action = ACTION_HEARTBEAT
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context, HEARTBEAT_REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            // A null PendingIntent means no heartbeat is registered, and the cancel is skipped.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                Log.d(TAG, "心跳已取消")
            }
        }
    }

    /**
     * The handlers run synchronously here. Only the floating-window work is moved onto a
     * coroutine, and that coroutine may still be running after this method returns.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "收到广播: ${intent.action}")

        when (intent.action) {
            ACTION_WATCHDOG -> {
                handleWatchdog(context)
                // 自我续期：每次 Watchdog 触发后重新调度下一次
                scheduleWatchdog(context)
            }
            ACTION_HEARTBEAT -> {
                handleHeartbeat(context)
                // 自我续期：每次心跳触发后重新调度下一次
                scheduleHeartbeat(context)
            }
            else -> {
                // Any other action, including a null action, goes to the plain restart path, and
                // that path schedules no follow-up alarm.
                handleRestart(context)
            }
        }
    }

    /**
     * 看门狗处理（核心）:
     * 1. 确保 UsageTrackingService 运行 + 锁屏/解锁状态校正
     * 2. 确保 WebSocket 连接正常
     *
     * 锁屏状态修正逻辑：
     *   每2分钟检查一次设备锁屏状态，如果设备已解锁但悬浮窗不可见，
     *   则重新获取时长并启动悬浮窗。
     */
    private fun handleWatchdog(context: Context) {
        // This records whether this run started the tracking service, and only the log at the end
        // reads it.
        var needRestart = false

        // 心跳同时更新
        KeepAliveHelper.markHeartbeat(context)

        // 1. 确保 UsageTrackingService 运行
        if (!UsageTrackingService.isRunning()) {
            Log.d(TAG, "Watchdog: 服务未运行, 重新启动")
            UsageTrackingService.startService(context)
            needRestart = true
        }

        // 2. 确保 WebSocket 连接正常
        if (!WsClient.get(context).isConnected()) {
            Log.d(TAG, "Watchdog: WebSocket 未连接, 重新连接")
            WsClient.get(context).ensureConnected()
        }

        // 3. 锁屏/解锁状态校正
        //    如果设备已解锁但悬浮窗不可见，说明状态可能不同步，需要修正
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Only the unlocked state can trigger a window start. A locked device leaves the window as
        // it is.
        val isLocked = keyguardManager.isDeviceLocked

        if (!isLocked && !FloatingWindowService.isStartingOrVisible()) {
            Log.d(TAG, "Watchdog: 设备已解锁但悬浮窗不可见, 重新启动悬浮窗")
            // The network round trip runs off the receiver's call in GlobalScope, so it is not
            // bound to any lifecycle.
            GlobalScope.launch {
                try {
                    // 重新获取服务端最新时长
                    val networkService = NetworkService.getInstance(context)
                    // A non-negative server reply replaces the local daily total before the window
                    // starts; -1 (request failed) keeps the local value.
                    val serverSeconds = networkService.sendUnlockEvent(App.usageSecondDay)
                    if (serverSeconds >= 0) App.usageSecondDay = serverSeconds
                    FloatingWindowService.startService(context, App.usageSecondDay)
                } catch (e: Exception) {
                    // On any failure the window still starts, using the current local daily total.
                    Log.e(TAG, "Watchdog: 获取服务端时长失败", e)
                    FloatingWindowService.startService(context, App.usageSecondDay)
                }
            }
        }

        if (needRestart) {
            Log.d(TAG, "Watchdog: 服务已重启, 重新调度")
        }
    }

    /**
     * 更新心跳时间 + 确保服务和 WebSocket 正常
     */
    private fun handleHeartbeat(context: Context) {
        // This records the heartbeat before the checks, so a run counts as alive even if a later
        // step fails.
        KeepAliveHelper.markHeartbeat(context)

        // 确保 UsageTrackingService 运行
        if (!UsageTrackingService.isRunning()) {
            Log.d(TAG, "心跳: 服务未运行, 重新启动")
            UsageTrackingService.startService(context)
        }

        // 确保 WebSocket 连接正常
        if (!WsClient.get(context).isConnected()) {
            Log.d(TAG, "心跳: WebSocket 未连接, 重新连接")
            WsClient.get(context).ensureConnected()
        }

        // 确保 Watchdog 存活
        scheduleWatchdog(context)
    }

    /**
     * 服务重启逻辑
     *
     * 附加：确保悬浮窗在正确的锁屏/解锁状态下显示
     */
    private fun handleRestart(context: Context) {
        // 重新启动 UsageTrackingService
        if (!UsageTrackingService.isRunning()) {
            UsageTrackingService.startService(context)
            Log.d(TAG, "已重新启动 UsageTrackingService")
        }

        // 确保悬浮窗状态与设备锁屏状态一致
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val isLocked = keyguardManager.isDeviceLocked

        // The condition is the same as in the watchdog, but here the window starts with the local
        // daily total and makes no server request first.
        if (!isLocked && !FloatingWindowService.isStartingOrVisible()) {
            Log.d(TAG, "设备已解锁但悬浮窗不可见, 重新启动悬浮窗")
            GlobalScope.launch {
                try {
                    FloatingWindowService.startService(context, App.usageSecondDay)
                } catch (e: Exception) {
                    Log.e(TAG, "获取服务端时长失败, 使用0作为起始值", e)
                    // The fallback repeats the same start call with the same local value.
                    FloatingWindowService.startService(context, App.usageSecondDay)
                }
            }
        }
    }
}
