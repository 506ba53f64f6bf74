/*
 * Pairs an app's package name with its usage time in seconds.
 */
package cn.peldeto.usagetime.network

data class AppUsage(
    val name_package: String,
    val seconds_usage: Long
)
