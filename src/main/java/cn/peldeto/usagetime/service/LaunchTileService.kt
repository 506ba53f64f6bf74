/*
 * Handles a tap on a Quick Settings tile by starting the tracking service and the WebSocket
 * connection. When the device is unlocked, it also starts tracking and shows the floating window
 * with the locally held day total, then refreshes that total from the server on a background
 * coroutine. Any exception in the synchronous steps is logged and swallowed.
 */
package cn.peldeto.usagetime.service

import android.app.KeyguardManager
import android.service.quicksettings.TileService
import android.util.Log
import android.widget.Toast
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.network.NetworkService
import cn.peldeto.usagetime.network.WsClient
import cn.peldeto.usagetime.tracker.UsageTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 快速设置磁贴服务。
 *
 * 下拉通知栏后可以从快速设置面板中找到本应用的磁贴，
 * 点击后可以手动启动应用（启动服务、WebSocket 连接、追踪等）。
 */
class LaunchTileService : TileService() {

    companion object {
        private const val TAG = "LaunchTileService"
    }

    override fun onClick() {
        super.onClick()
        Log.d(TAG, "磁贴被点击, 唤醒应用")

        try {
            // 启动追踪服务
            UsageTrackingService.startService(this)

            // 确保 WebSocket 已连接
            WsClient.get(this).connect()

            // 检查设备是否已解锁，解锁时直接启动悬浮窗
            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            val locked = km.isDeviceLocked

            if (!locked) {
                UsageTracker.getInstance(this).startTracking()
                FloatingWindowService.startService(this, App.usageSecondDay)
                // The window has already been started with the local value, so it appears without
                // waiting for the network. This coroutine then restarts the window with the server
                // value.
                GlobalScope.launch {
                    try {
                        val networkService = NetworkService.getInstance(this@LaunchTileService)
                        val serverSecond = networkService.sendUnlockEvent(App.usageSecondDay)
                        if (serverSecond >= 0) {
                            App.usageSecondDay = serverSecond
                        }
                        withContext(Dispatchers.Main) {
                            // A negative serverSecond counts as no answer, so the window keeps
                            // App.usageSecondDay. For example, -1 falls back to the local total,
                            // while 3600 replaces it.
                            val freshSecond = serverSecond.takeIf { it >= 0 } ?: App.usageSecondDay
                            FloatingWindowService.startService(this@LaunchTileService, freshSecond)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "获取服务端时长失败", e)
                    }
                }
            }

            // Shown whether the device is locked or not; it is skipped only if an earlier step
            // threw.
            Toast.makeText(this, "UsageTime 已启动", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "磁贴启动失败", e)
        }
    }
}
