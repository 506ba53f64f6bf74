/*
 * Request body for the is_lock endpoint: lock state, lock and unlock times, daily usage seconds
 * and battery level.
 */
package cn.peldeto.usagetime.network

import com.google.gson.annotations.SerializedName

/**
 * Only deviceId and isLock must be given; every other field defaults to an empty string or zero.
 */
data class ReqUpdateBaseDeviceIsLock(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("is_lock") val isLock: Boolean,
    @SerializedName("time_unlock") val timeUnlock: String = "",
    @SerializedName("time_lock") val timeLock: String = "",
    @SerializedName("usage_second_day") val usageSecondDay: Long = 0,
    @SerializedName("battery") val battery: Int = 0,
)
