/*
 * Retrofit endpoints for reading a device's daily usage seconds, reporting its lock state and
 * registering it.
 */
package cn.peldeto.usagetime.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * Each response comes back as an untyped map, so callers read its fields by key.
     */
    @GET("/v1/base_device/usage_second_day")
    suspend fun getBaseDeviceUsageSecondDay(@Query("device_id") deviceId: String): Map<String, Any>

    @POST("/v1/base_device/is_lock")
    suspend fun updateBaseDeviceIsLock(@Body event: ReqUpdateBaseDeviceIsLock) : Map<String, Any>

    @POST("/v1/base_device/register")
    suspend fun registerBaseDevice(@Body request: ReqBaseDevcieRegister): Map<String, Any>
}
