/*
 * Records per-day device usage in a separate "device_usage" DataStore, keying each value by the
 * current yyyy-MM-dd date plus a fixed suffix. The first unlock time is stored as a long. Usage
 * periods are appended to one semicolon-separated string, which the readers parse back into
 * UsagePeriod lists and totals. Every read and write computes the date when it runs, so after
 * midnight the same calls address the new day's keys, while earlier days' entries stay in the
 * store.
 */
package cn.peldeto.usagetime.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.deviceUsageDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "device_usage"
)

class DeviceUsageRepository(private val context: Context) {

    companion object {
        private const val FIRST_UNLOCK_TIME_KEY = "first_unlock_time"
        private const val USAGE_PERIODS_KEY = "usage_periods"
    }

    // Builds the date prefix of every key; the day boundary follows the device's default time
    // zone.
    private fun getTodayDate(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return dateFormat.format(Date())
    }

    // 记录首次解锁时间
    suspend fun recordFirstUnlockTime(time: Long) {
        context.deviceUsageDataStore.edit { prefs ->
            val todayKey = getTodayDate()
            // Overwrites any earlier value for today, so the last call wins, not the first.
            prefs[longPreferencesKey("${todayKey}_$FIRST_UNLOCK_TIME_KEY")] = time
        }
    }

    // 获取首次解锁时间
    fun getFirstUnlockTime(): Flow<Long> {
        return context.deviceUsageDataStore.data.map { prefs ->
            val todayKey = getTodayDate()
            // 0L means nothing has been recorded today.
            prefs[longPreferencesKey("${todayKey}_$FIRST_UNLOCK_TIME_KEY")] ?: 0L
        }
    }

    // 添加使用时段
    suspend fun addUsagePeriod(unlockTime: Long, lockTime: Long, duration: Long) {
        val period = UsagePeriod(unlockTime, lockTime, duration)
        
        // The read, append and write happen inside one edit transaction, so concurrent calls are
        // applied one after another and no appended period is lost.
        context.deviceUsageDataStore.edit { prefs ->
            val todayKey = getTodayDate()
            val currentPeriodsJson = prefs[stringPreferencesKey("${todayKey}_$USAGE_PERIODS_KEY")]
            
            val currentPeriods = if (currentPeriodsJson != null) {
                parseUsagePeriods(currentPeriodsJson).toMutableList()
            } else {
                mutableListOf<UsagePeriod>()
            }
            
            currentPeriods.add(period)
            
            // Example: a stored "1,2,1" plus the period (3,5,2) becomes "1,2,1;3,5,2".
            val newPeriodsJson = serializeUsagePeriods(currentPeriods)
            prefs[stringPreferencesKey("${todayKey}_$USAGE_PERIODS_KEY")] = newPeriodsJson
        }
    }

    // 获取今日使用历史
    fun getUsagePeriods(): Flow<List<UsagePeriod>> {
        return context.deviceUsageDataStore.data.map { prefs ->
            val todayKey = getTodayDate()
            val periodsJson = prefs[stringPreferencesKey("${todayKey}_$USAGE_PERIODS_KEY")]
            
            if (periodsJson != null) {
                parseUsagePeriods(periodsJson)
            } else {
                emptyList()
            }
        }
    }

    // 获取今日总使用时间
    fun getTotalUsageTime(): Flow<Long> {
        // Sums the stored durations as given and does not recompute lockTime minus unlockTime.
        return getUsagePeriods().map { periods ->
            periods.sumOf { it.duration }
        }
    }

    // 重置今日数据
    suspend fun clearTodayData() {
        context.deviceUsageDataStore.edit { prefs ->
            val todayKey = getTodayDate()
            // Removes only today's keys, so earlier days stay in the store.
            prefs.remove(longPreferencesKey("${todayKey}_$FIRST_UNLOCK_TIME_KEY"))
            prefs.remove(stringPreferencesKey("${todayKey}_$USAGE_PERIODS_KEY"))
        }
    }

    // 序列化使用时段为字符串（时段以";"分隔，字段以","分隔）
    private fun serializeUsagePeriods(periods: List<UsagePeriod>): String {
        return periods.joinToString(";") { period ->
            "${period.unlockTime},${period.lockTime},${period.duration}"
        }
    }

    // 解析字符串为使用时段，跳过格式无效的条目
    private fun parseUsagePeriods(json: String): List<UsagePeriod> {
        // An empty stored string splits into one empty entry, which fails the size check, so the
        // result is an empty list.
        return json.split(";").mapNotNull { periodStr ->
            val parts = periodStr.split(",")
            if (parts.size == 3) {
                try {
                    UsagePeriod(
                        unlockTime = parts[0].toLong(),
                        lockTime = parts[1].toLong(),
                        duration = parts[2].toLong()
                    )
                } catch (e: Exception) {
                    // A non-numeric field, e.g. "1,x,3", drops only that period.
                    null
                }
            } else {
                null
            }
        }
    }
}
