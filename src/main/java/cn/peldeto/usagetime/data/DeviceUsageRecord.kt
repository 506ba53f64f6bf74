/*
 * Holds one day's first unlock time and its usage periods.
 */
package cn.peldeto.usagetime.data

data class DeviceUsageRecord(
    val date: String,
    val firstUnlockTime: Long,
    val usagePeriods: List<UsagePeriod>
)
