/*
 * Detects that the app was stopped between heartbeats and drives a prompt once per detection.
 * markHeartbeat() stores each beat's time and counts a kill when the gap since the previous beat
 * is too long. shouldShowProtectionPrompt() and markPromptShown() gate the prompt until the next
 * kill, and resetKillCount() clears both values.
 */
package cn.peldeto.usagetime.util

import android.content.Context

/**
 * 保活辅助：统计后台服务被中断的次数。
 *
 * 看门狗 (2分钟)、心跳 (5分钟) 和守护任务 (60秒) 都会标记心跳; 若新心跳距上次心跳超过
 * INTERRUPTION_GAP_MS, 说明期间进程未运行, 记一次中断。LaunchActivity 每次中断只提示一次。
 */
object KeepAliveHelper {

    private const val PREFS_NAME = "keep_alive_prefs"
    private const val KEY_LAST_HEARTBEAT = "last_heartbeat"
    private const val KEY_KILL_COUNT = "kill_count"
    private const val KEY_PROMPT_SHOWN = "prompt_shown"

    /** Two heartbeat periods: Doze may hold allow-while-idle alarms back by about nine minutes. */
    private const val INTERRUPTION_GAP_MS = 10 * 60 * 1000L

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun markHeartbeat(context: Context) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_HEARTBEAT, 0L)
        val editor = prefs.edit().putLong(KEY_LAST_HEARTBEAT, now)
        // Example: beats 11 minutes apart add one kill and re-enable the prompt, while 9 minutes
        // apart add nothing. The very first beat never counts, since there is no previous time.
        if (last > 0 && now - last > INTERRUPTION_GAP_MS) {
            editor.putInt(KEY_KILL_COUNT, prefs.getInt(KEY_KILL_COUNT, 0) + 1)
                .putBoolean(KEY_PROMPT_SHOWN, false)
        }
        editor.apply()
    }

    fun shouldShowProtectionPrompt(context: Context): Boolean {
        val prefs = prefs(context)
        return prefs.getInt(KEY_KILL_COUNT, 0) > 0 && !prefs.getBoolean(KEY_PROMPT_SHOWN, false)
    }

    fun markPromptShown(context: Context) {
        prefs(context).edit().putBoolean(KEY_PROMPT_SHOWN, true).apply()
    }

    fun resetKillCount(context: Context) {
        prefs(context).edit().putInt(KEY_KILL_COUNT, 0).putBoolean(KEY_PROMPT_SHOWN, false).apply()
    }
}
