/*
 * Groups a device ID with its list of per-app usage entries.
 */
package cn.peldeto.usagetime.network

data class UpdateAppUsageRequest(
    val device_id: String,
    val usage_apps: List<AppUsage>
)
