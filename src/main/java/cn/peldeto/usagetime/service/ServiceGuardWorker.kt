/*
 * Keeps the app's background parts alive from WorkManager. Each run restarts the tracking service
 * if it is not running and reconnects the WebSocket if needed. It brings back the floating window
 * when the device is unlocked but the window is neither starting nor visible. It then reschedules
 * the watchdog and heartbeat timers. enqueue registers a 15-minute periodic job and a one-time
 * job, and every run replaces the one-time job with a new one delayed 60 seconds, so checks recur
 * about once a minute on top of the periodic runs.
 */
package cn.peldeto.usagetime.service

import android.app.KeyguardManager
import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.network.NetworkService
import cn.peldeto.usagetime.network.WsClient
import cn.peldeto.usagetime.receiver.ServiceRestartReceiver
import cn.peldeto.usagetime.util.KeepAliveHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 服务守护 CoroutineWorker：定期检查 UsageTrackingService 是否存活 + WebSocket 连接状态。
 * 同时使用 PeriodicWorkRequest (15分钟) 与每次执行后续期的 OneTimeWorkRequest 自查。
 */
class ServiceGuardWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "ServiceGuardWorker"
        private const val PERIODIC_WORK_NAME = "service_guard_periodic_work"
        private const val ONE_TIME_WORK_NAME = "service_guard_one_time_work"
        /**
         * 15 minutes is WorkManager's minimum periodic interval; the 60-second cadence comes from
         * the one-time chain instead.
         */
        private const val PERIODIC_INTERVAL_MIN = 15L
        private const val SELF_CHECK_INTERVAL_SEC = 60L

        /**
         * 启动周期性守护任务 + 首次自查任务。
         */
        fun enqueue(context: Context) {
            // 1) 周期性 15 分钟
            val periodicRequest = PeriodicWorkRequestBuilder<ServiceGuardWorker>(
                PERIODIC_INTERVAL_MIN, TimeUnit.MINUTES
            )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, // 已有就保留，不重复排队
                periodicRequest
            )
            Log.d(TAG, "周期守护任务已入队 (每${PERIODIC_INTERVAL_MIN}分钟)")

            // 2) 同时入队一次性 ONE_TIME 自查任务（随后自动续期）
            val oneTimeRequest = OneTimeWorkRequestBuilder<ServiceGuardWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .setInitialDelay(5, TimeUnit.SECONDS) // 5 秒后首次自查
                .build()

            // KEEP means that calling enqueue again while a self-check is pending leaves the
            // pending one in place, so repeat calls neither stack duplicates nor reset its delay.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                oneTimeRequest
            )
            Log.d(TAG, "OneTime 自查任务已入队 (首次 5 秒后执行)")
        }

        /**
         * 调度下一次自查任务（默认 60 秒后执行一次，执行完毕后由 Worker 再次调用本方法续期）。
         */
        private fun scheduleNextSelfCheck(context: Context) {
            val nextRequest = OneTimeWorkRequestBuilder<ServiceGuardWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .setInitialDelay(SELF_CHECK_INTERVAL_SEC, TimeUnit.SECONDS)
                .build()

            // REPLACE puts this request in place of any still-pending check under the same name,
            // so only one self-check waits at a time. A periodic run that calls this resets the
            // wait to 60 seconds.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                nextRequest
            )
        }
    }

    override suspend fun doWork(): Result {
        Log.d(TAG, "执行服务守护检查 (run attempt=${runAttemptCount})")

        // 标记心跳
        KeepAliveHelper.markHeartbeat(applicationContext)

        // 1) 检查 UsageTrackingService 是否存活，死了就重启
        if (!UsageTrackingService.isRunning()) {
            Log.d(TAG, "服务未运行, 重新启动")
            UsageTrackingService.startService(applicationContext)
        }

        // 2) 检查 WebSocket 连接状态，断了就重新连接
        if (!WsClient.get(applicationContext).isConnected()) {
            Log.d(TAG, "WebSocket 未连接, 重新连接")
            WsClient.get(applicationContext).ensureConnected()
        }

        // 3) 检测解锁后悬浮窗是否可见
        val km = applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val locked = km.isDeviceLocked
        // The window is restarted only when the device is unlocked and the window is not already
        // starting or visible, so a window already on screen is not launched again.
        if (!locked && !FloatingWindowService.isStartingOrVisible()) {
            Log.d(TAG, "设备已解锁但悬浮窗不可见, 重新启动悬浮窗")
            // The window is shown first with the local total. If the server call below fails, the
            // window stays up with that value.
            withContext(Dispatchers.Main) {
                FloatingWindowService.startService(applicationContext, App.usageSecondDay)
            }
            // 获取服务端时长并刷新悬浮窗
            try {
                val networkService = NetworkService.getInstance(applicationContext)
                val serverSecond = networkService.sendUnlockEvent(App.usageSecondDay)
                // A negative result means there is no server value, so App.usageSecondDay stays as
                // it is. For example, 5400 overwrites the local total and is passed to the window.
                if (serverSecond >= 0) {
                    App.usageSecondDay = serverSecond
                }
                withContext(Dispatchers.Main) {
                    val freshSecond = serverSecond.takeIf { it >= 0 } ?: App.usageSecondDay
                    FloatingWindowService.startService(applicationContext, freshSecond)
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取服务端时长失败", e)
            }
        }

        // 4) 重新调度 Watchdog 定时唤醒
        ServiceRestartReceiver.scheduleWatchdog(applicationContext)

        // 5) 重新调度心跳定时器
        ServiceRestartReceiver.scheduleHeartbeat(applicationContext)

        // 6) 续期下一次自查任务（60 秒后）
        scheduleNextSelfCheck(applicationContext)

        // Success is returned even when the server refresh failed, since that error is only
        // logged.
        return Result.success()
    }
}
