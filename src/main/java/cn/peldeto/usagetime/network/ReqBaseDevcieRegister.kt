/*
 * Request body for the register endpoint; Gson writes each property under the snake_case key named
 * in its annotation.
 */
package cn.peldeto.usagetime.network

import com.google.gson.annotations.SerializedName

data class ReqBaseDevcieRegister(
    @SerializedName("device_id") val device_id: String,
    @SerializedName("name_device") val name_device: String = "",
    @SerializedName("ips") val ips: String = "",
    @SerializedName("version") val version: String = "",
)
