/*
 * Holds one unlock-to-lock span and its duration.
 */
package cn.peldeto.usagetime.data

data class UsagePeriod(
    val unlockTime: Long,
    val lockTime: Long,
    val duration: Long
)
