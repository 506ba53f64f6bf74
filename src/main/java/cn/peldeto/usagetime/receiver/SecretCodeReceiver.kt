/*
 * Wakes the app's background parts when the dialer's secret-code broadcast arrives. It ignores any
 * other action and any code other than SECRET_CODE, then starts the tracking service and connects
 * the WebSocket client. Tracking, the floating window and the unlock report to the server run only
 * while the device is not locked. The server's duration replaces the local daily seconds when it
 * is non-negative. An exception during startup is logged and skips the toast.
 */
package cn.peldeto.usagetime.receiver

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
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

/**
 * 暗码广播接收器
 * 
 * 监听 *#*#141126#*#* 暗码，用于拉起应用
 */
class SecretCodeReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "SecretCodeReceiver"
        private const val ACTION_SECRET_CODE = "android.provider.Telephony.SECRET_CODE"
        // 暗码: 141126
        const val SECRET_CODE = "141126"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Both checks are needed: the action filters out unrelated intents, and the host of the
        // data URI holds the digits typed between the star-hash markers.
        if (intent.action != ACTION_SECRET_CODE) return
        
        val dataHost = intent.data?.host
        if (dataHost != SECRET_CODE) {
            Log.d(TAG, "忽略不匹配的暗码: $dataHost")
            return
        }
        
        Log.d(TAG, "收到暗码广播, 唤醒应用")
        
        try {
            // 1. 启动保活服务
            UsageTrackingService.startService(context)
            
            // 2. 连接 WebSocket
            WsClient.get(context).connect()
            
            // 3. 检查屏幕是否解锁，解锁才启动计时和悬浮窗
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // isDeviceLocked is true while credentials are required, so tracking and the overlay
            // start only in an unlocked session.
            if (!keyguardManager.isDeviceLocked) {
                // 已解锁：通知服务端（同时获取权威时长）
                UsageTracker.getInstance(context).startTracking()
                FloatingWindowService.startService(context, App.usageSecondDay)
                
                GlobalScope.launch {
                    try {
                        // A negative result counts as no server value, so the local counter is
                        // kept. For example, -1 leaves App.usageSecondDay unchanged, and the
                        // window is refreshed with that value.
                        val serverDuration = NetworkService.getInstance(context).sendUnlockEvent(App.usageSecondDay)
                        if (serverDuration >= 0) {
                            App.usageSecondDay = serverDuration
                        }
                        withContext(Dispatchers.Main) {
                            FloatingWindowService.startService(context, if (serverDuration >= 0) serverDuration else App.usageSecondDay)
                        }
                    } catch (e: Exception) {
                        // Failures here are only logged, so the overlay keeps the local value it
                        // was started with.
                        Log.e(TAG, "获取服务端时长失败", e)
                    }
                }
            }
            
            // 4. 显示 Toast 通知
            Toast.makeText(context, "UsageTime 已启动", Toast.LENGTH_SHORT).show()
            
        } catch (e: Exception) {
            Log.e(TAG, "暗码启动失败", e)
        }
    }
}
