/*
 * Holds a response code with the list of per-package count flags.
 */
package cn.peldeto.usagetime.network

data class RespAppIsCount(
    val code: Int,
    val base_apps: List<BaseAppIsCount>
)
