package cn.peldeto.usagetime.network

// 手机使用时间模型
data class UpdateDeviceUsageRequest(
    val device_id: String,
    val name_device: String,
    val usage_time: Long
)
