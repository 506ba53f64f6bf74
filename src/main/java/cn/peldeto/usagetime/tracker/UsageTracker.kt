/*
 * Runs on each unlock: stores the previous unlock-to-lock session once in DeviceUsageRepository
 * and records the day's first unlock if none is stored. startTracking() snapshots the shared times
 * from App on the caller's thread, then does the storage work on a one-at-a-time IO dispatcher. So
 * calls run in order, and lastStoredLockTime is only touched there.
 */
package cn.peldeto.usagetime.tracker

import android.content.Context
import android.util.Log
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.data.DeviceUsageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 使用统计器：每次解锁时记录今日首次解锁时间, 并把上次锁屏结束的使用时段 (App.timeUnlock 到
 * App.timeLock) 存入 DeviceUsageRepository, 每个时段只存一次。
 */
class UsageTracker private constructor(context: Context) {

    companion object {
        private const val TAG = "UsageTracker"

        @Volatile
        private var instance: UsageTracker? = null

        fun getInstance(context: Context): UsageTracker {
            return instance ?: synchronized(this) {
                instance ?: UsageTracker(context.applicationContext).also { instance = it }
            }
        }
    }

    private val repository = DeviceUsageRepository(context)

    // 已存储时段的锁屏时间, 防止重复存储
    private var lastStoredLockTime = 0L

    // 串行执行: 连续两次解锁不会同时读写
    private val serialDispatcher = Dispatchers.IO.limitedParallelism(1)

    fun startTracking() {
        val now = System.currentTimeMillis()
        val unlockTime = App.timeUnlock
        val lockTime = App.timeLock
        GlobalScope.launch(serialDispatcher) {
            // Example: unlock 1000 and lock 61000 store a 60000 ms period. A second call with the
            // same lock time, or a lock not after the unlock, stores nothing.
            if (unlockTime > 0 && lockTime > unlockTime && lockTime != lastStoredLockTime) {
                lastStoredLockTime = lockTime
                repository.addUsagePeriod(unlockTime, lockTime, lockTime - unlockTime)
                Log.d(TAG, "已记录使用时段: $unlockTime - $lockTime")
            }
            if (repository.getFirstUnlockTime().first() == 0L) {
                repository.recordFirstUnlockTime(now)
                Log.d(TAG, "已记录今日首次解锁时间: $now")
            }
        }
    }
}
