package cn.peldeto.usagetime.model

import com.google.gson.annotations.SerializedName

/**
 * 设备锁定状态更新请求数据类
 *
 * 用于向服务器报告设备锁定/解锁事件
 *
 * @property deviceId 设备ID
 * @property isLock 是否锁定(true=设备变为锁定状态，false=设备变为解锁状态)
 * @property ip IP地址
 * @property timestamp 时间戳(Unix时间戳；默认值为毫秒级，工厂方法传入秒级)
 * @property secondsUsage 从设置解锁到触发锁屏所用的秒数(仅当isLock=true时有意义)
 */
data class ReqBaseDeviceIsLockUpdate(
    @SerializedName("device_id")
    val deviceId: String,
    
    @SerializedName("is_lock")
    val isLock: Boolean,
    
    @SerializedName("ip")
    val ip: String,
    
    @SerializedName("timestamp")
    val timestamp: Long = System.currentTimeMillis(),
    
    @SerializedName("seconds_usage")
    val secondsUsage: Long? = null
) {
    /**
     * Both factories send the timestamp in seconds, while the constructor default is in
     * milliseconds. Build events through these factories to keep one unit.
     */
    companion object {
        /**
         * 创建设备解锁事件
         * @param deviceId 设备ID
         * @param ip IP地址
         */
        fun createUnlockEvent(deviceId: String, ip: String): ReqBaseDeviceIsLockUpdate {
            // An unlock event leaves secondsUsage null, so only lock events carry a duration.
            return ReqBaseDeviceIsLockUpdate(
                deviceId = deviceId,
                isLock = false,
                ip = ip,
                timestamp = System.currentTimeMillis() / 1000L
            )
        }

        /**
         * 创建设备锁定事件
         * @param deviceId 设备ID
         * @param ip IP地址
         * @param durationSeconds 从解锁到锁定的秒数
         */
        fun createLockEvent(deviceId: String, ip: String, durationSeconds: Long): ReqBaseDeviceIsLockUpdate {
            // The timestamp is in whole seconds, e.g. 1700000000123 ms becomes 1700000000 after
            // integer division by 1000.
            return ReqBaseDeviceIsLockUpdate(
                deviceId = deviceId,
                isLock = true,
                ip = ip,
                timestamp = System.currentTimeMillis() / 1000L,
                secondsUsage = durationSeconds
            )
        }
    }
}
