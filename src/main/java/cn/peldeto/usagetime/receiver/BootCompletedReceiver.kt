/*
 * Starts the app's background work when a broadcast arrives: the usage tracking service and the
 * WebSocket connection in every case, and, if the device is already unlocked, the usage tracker
 * and the floating window too. The window first shows the daily total held locally in
 * App.usageSecondDay. A background coroutine then reports the unlock through NetworkService and
 * restarts the window with the total that results.
 */
package cn.peldeto.usagetime.receiver

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.network.NetworkService
import cn.peldeto.usagetime.network.WsClient
import cn.peldeto.usagetime.service.FloatingWindowService
import cn.peldeto.usagetime.service.UsageTrackingService
import cn.peldeto.usagetime.tracker.UsageTracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BootCompletedReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootCompletedReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "收到开机广播: ${intent.action}")

        // 启动监控服务
        UsageTrackingService.startService(context)

        // 启动WebSocket连接
        WsClient.get(context).connect()

        // 检查设备是否已解锁
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // When this is true, nothing beyond the tracking service and the socket is started in this
        // method.
        val isLocked = keyguardManager.isDeviceLocked

        if (!isLocked) {
            // 设备开机时已经解锁,直接启动追踪和悬浮窗
            Log.d(TAG, "开机后设备已解锁, 启动悬浮窗")
            val tracker = UsageTracker.getInstance(context)
            tracker.startTracking()

            // 先用本地时长启动悬浮窗,再获取服务端时长后刷新
            FloatingWindowService.startService(context, App.usageSecondDay)

            // GlobalScope keeps the request running after onReceive returns, so the receiver does
            // not wait on the network.
            GlobalScope.launch {
                try {
                    val networkService = NetworkService.getInstance(context)
                    val serverDuration = networkService.sendUnlockEvent(App.usageSecondDay)
                    // A non-negative server value replaces the local daily total; -1 (request
                    // failed) keeps the local figure.
                    if (serverDuration >= 0) App.usageSecondDay = serverDuration
                    // The window is restarted on the main thread with the resulting total.
                    withContext(Dispatchers.Main) {
                        FloatingWindowService.startService(context, App.usageSecondDay)
                    }
                } catch (e: Exception) {
                    // If anything fails here, the window keeps showing the local total from its
                    // first start.
                    Log.e(TAG, "获取服务端时长失败", e)
                }
            }
        }

        Log.d(TAG, "开机自启动完成")
    }
}
