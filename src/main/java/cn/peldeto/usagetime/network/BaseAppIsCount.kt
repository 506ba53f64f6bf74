/*
 * Pairs a package name with a flag for whether that app counts.
 */
package cn.peldeto.usagetime.network

data class BaseAppIsCount(
    val name_package: String,
    val is_count: Boolean
)
