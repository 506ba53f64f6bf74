/*
 * Handles the midnight reset broadcast by zeroing the day's usage seconds and the floating window
 * at most once per calendar day. A date string stored in private shared preferences acts as the
 * guard. On every delivery, whether or not a reset happens, it asks UsageTrackingService to
 * schedule the next midnight alarm so the alarm chain keeps going.
 */
package cn.peldeto.usagetime.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.service.FloatingWindowService
import cn.peldeto.usagetime.service.UsageTrackingService
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 零点计时重置广播接收器
 *
 * - 收到广播时检查今日是否已重置（防重复），没重置过则重置计时并记录今日日期
 * - 始终重新设置次日零点闹钟，保证闹钟持续存在（未联网也可重置）
 */
class MidnightResetReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "MidnightResetReceiver"
        private const val PREFS_NAME = "daily_reset_prefs"
        private const val KEY_LAST_RESET_DATE = "last_reset_date"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "收到午夜重置广播")

        // The day key is year-month-day in the default locale and current time zone, and comparing
        // it with the stored key turns a repeat broadcast on the same day into a no-op.
        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(System.currentTimeMillis())
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastReset = prefs.getString(KEY_LAST_RESET_DATE, "")

        // 防重复：今日已重置过则跳过
        if (lastReset == todayDate) {
            Log.d(TAG, "今日已重置过, 跳过: $todayDate")
            // 仍然重设次日闹钟
            UsageTrackingService.scheduleMidnightAlarm(context)
            return
        }

        // The reset runs in a GlobalScope coroutine that is not tied to onReceive. The counter
        // change, the service restart, the date write and the rescheduling all happen together on
        // the main dispatcher.
        GlobalScope.launch {
            // 切回主线程执行重置操作
            withContext(Dispatchers.Main) {
                // 1. 重置全局时长为0
                App.usageSecondDay = 0L
                // Passing 0 restarts the floating window service with the zeroed value, so the
                // overlay matches App.usageSecondDay.
                FloatingWindowService.startService(context, 0L)
                Log.d(TAG, "计时已重置为1")

                // 2. 记录今日已重置（本地标记）
                prefs.edit().putString(KEY_LAST_RESET_DATE, todayDate).apply()

                // 3. 重新设置次日零点闹钟（每次到点后由本 Receiver 续排）
                UsageTrackingService.scheduleMidnightAlarm(context)
            }
        }
    }
}
