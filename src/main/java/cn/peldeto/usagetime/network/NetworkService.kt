/*
 * Reports this device's lock and unlock events, registration and daily usage seconds to an HTTP
 * server through a Retrofit ApiService, and mirrors the server's usage and limit figures into App.
 * The lock and unlock methods build a ReqUpdateBaseDeviceIsLock and pass it to
 * sendLockUnlockEvent. That method posts the event, updates App's usage cache, and may lock the
 * screen through checkAutoLock. When a request fails, the event goes into EventRepository. A
 * connectivity callback registered at construction replays the stored events whenever a network
 * with internet capability becomes available.
 */
package cn.peldeto.usagetime.network

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.data.EventRepository
import cn.peldeto.usagetime.handler.AppDeviceAdminReceiver
import cn.peldeto.usagetime.service.FloatingWindowService
import cn.peldeto.usagetime.util.BatteryMonitor
import com.google.gson.GsonBuilder
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The private constructor makes getInstance the only way to build this class. Construction
 * performs I/O-free setup plus one callback registration, so it should happen once per process.
 */
class NetworkService private constructor(private val context: Context) {

    companion object {
        private const val TAG = "NetworkService"

        /** The server's base URL; the system property usagetime.server points it elsewhere. */
        fun serverUrl(): String = System.getProperty("usagetime.server") ?: "https://api.example"

        @Volatile
        private var instance: NetworkService? = null

        fun getInstance(context: Context): NetworkService {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second null check inside synchronized stops two racing threads from both
            // constructing. The application context is stored so the singleton holds no activity
            // or service context.
            return instance ?: synchronized(this) {
                instance ?: NetworkService(context.applicationContext).also { instance = it }
            }
        }
    }

    private val apiService: ApiService
    private val eventRepository: EventRepository
    private val deviceId: String
    private val ipAddress: String
    private val deviceName: String
    private val appVersion: String

    /**
     * Set to true before the registration request starts and reset on failure, so at most one
     * registration is in flight or done at a time.
     */
    private val isRegistered = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Unlock events closer together than this many milliseconds are dropped; lock events have no
     * such limit.
     */
    private val unlockEventCooldownMs = 5000L
    @Volatile
    private var lastUnlockEventTime = 0L

    init {
        val gson = GsonBuilder()
            .create()

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(serverUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // apiService and eventRepository are assigned before registerNetworkCallback runs at the
        // end of init, because the callback may fire at once and use both.
        apiService = retrofit.create(ApiService::class.java)
        eventRepository = EventRepository(context, gson)
        // A null ANDROID_ID falls back to an empty string instead of failing construction.
        deviceId = android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        ) ?: ""
        // The IP list is read once here, so addresses that change later are not reflected in
        // registration.
        ipAddress = getIpAddress()
        deviceName = getDeviceName()
        appVersion = try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pi.versionName}(${pi.longVersionCode})"
        } catch (e: Exception) {
            "unknown"
        }

        Log.d(TAG, "NetworkService initialized, deviceId: $deviceId, deviceName: $deviceName")

        // 注册网络变化回调
        registerNetworkCallback()
    }

    suspend fun sendUnlockEvent(usageSecondDay: Long = 0): Long {
        val now = System.currentTimeMillis()
        // Example: last send at 100000 ms, now 103000 ms, so 3000 < 5000 and the call returns the
        // cached App.usageSecondDay without sending. The initial 0 lets the first call through.
        if (now - lastUnlockEventTime < unlockEventCooldownMs) {
            Log.d(TAG, "发送解锁事件被防抖跳过, 距上次仅${now - lastUnlockEventTime}ms")
            return App.usageSecondDay
        }
        lastUnlockEventTime = now

        // The usage is chosen in order: the caller's positive argument, then a positive
        // FloatingWindowService count, otherwise -1 as a marker that forces a server fetch below.
        var sendSecond = if (usageSecondDay > 0) usageSecondDay else {
            FloatingWindowService.getCurrentSeconds().let { if (it > 0) it else -1L }
        }
        // 仅在发送值为-1时从服务端获取最新使用时长
        if (sendSecond < 0) {
            Log.d(TAG, "本地使用时长为-1, 先从服务端获取最新值")
            // The Boolean result is ignored; if the fetch fails, whatever App.usageSecondDay
            // already holds is used, clamped to 0 when negative.
            fetchUsageSecondDay()
            sendSecond = App.usageSecondDay.let { if (it >= 0) it else 0L }
        }

        // 记录本地解锁时间
        App.timeUnlock = now
        // App.timeUnlock is set first so the event's timeUnlock equals this call's now, while
        // timeLock carries the last recorded lock.
        val event = ReqUpdateBaseDeviceIsLock(
            deviceId = deviceId,
            isLock = false,
            timeUnlock = formatIsoTime(App.timeUnlock),
            timeLock = formatIsoTime(App.timeLock),
            usageSecondDay = sendSecond,
            battery = BatteryMonitor.getLevel()
        )
        // Returns the server's usage seconds, or -1 when the send failed or the field was absent.
        return sendLockUnlockEvent(event)
    }

    suspend fun sendLockEvent(usageSecondDay: Long = 0) {
        // Unlike unlock, a missing local count falls back to 0 with no server fetch.
        val sendSecond = if (usageSecondDay > 0) usageSecondDay else {
            FloatingWindowService.getCurrentSeconds().let { if (it > 0) it else 0L }
        }
        Log.d(TAG, "发送锁定事件, usage_second_day: $sendSecond")

        // 记录本地锁定时间
        App.timeLock = System.currentTimeMillis()
        val event = ReqUpdateBaseDeviceIsLock(
            deviceId = deviceId,
            isLock = true,
            timeUnlock = formatIsoTime(App.timeUnlock),
            timeLock = formatIsoTime(App.timeLock),
            usageSecondDay = sendSecond,
            battery = BatteryMonitor.getLevel()
        )
        sendLockUnlockEvent(event)
    }

    /**
     * 注册设备到服务端，失败后允许再次注册
     */
    suspend fun registerBaseDevice() {
        if (!isRegistered.compareAndSet(false, true)) return
        try {
            Log.d(TAG, "注册设备: $deviceName")
            val registerRequest = ReqBaseDevcieRegister(
                device_id = deviceId,
                name_device = deviceName,
                ips = ipAddress,
                version = appVersion
            )
            val registerResponse = apiService.registerBaseDevice(registerRequest)
            // as? Number accepts any numeric JSON type; a missing or non-numeric field becomes -1,
            // which the checks below treat as "leave App unchanged".
            val serverUsage = (registerResponse["usage_second_day"] as? Number)?.toLong() ?: -1L
            val serverMaxUsage = (registerResponse["max_usage_second_day"] as? Number)?.toLong() ?: -1L
            if (serverUsage >= 0L) App.usageSecondDay = serverUsage
            if (serverMaxUsage >= 0L) App.maxUsageSecondDay = serverMaxUsage
            Log.d(TAG, "设备注册响应: $registerResponse, usage_second_day: $serverUsage, max_usage_second_day: $serverMaxUsage")
        } catch (e: Exception) {
            isRegistered.set(false)
            Log.e(TAG, "设备注册失败", e)
        }
    }

    /**
     * 从服务端主动获取使用时长
     */
    suspend fun fetchUsageSecondDay(): Boolean {
        // Returns true only when the request completed; a true result does not guarantee that
        // either field was present.
        return try {
            Log.d(TAG, "获取服务端使用时长: deviceId=$deviceId")
            val response = apiService.getBaseDeviceUsageSecondDay(deviceId)
            val serverUsage = (response["usage_second_day"] as? Number)?.toLong() ?: -1L
            val serverMaxUsage = (response["max_usage_second_day"] as? Number)?.toLong() ?: -1L
            // 服务端返回负值时不覆盖本地值
            if (serverUsage >= 0L) {
                App.usageSecondDay = serverUsage
            }
            if (serverMaxUsage >= 0L) {
                App.maxUsageSecondDay = serverMaxUsage
            }
            Log.d(TAG, "获取服务端使用时长响应: $response, usage_second_day: $serverUsage, max_usage_second_day: $serverMaxUsage")
            true
        } catch (e: Exception) {
            Log.e(TAG, "获取服务端使用时长失败", e)
            false
        }
    }

    private suspend fun sendLockUnlockEvent(event: ReqUpdateBaseDeviceIsLock): Long {
        return try {
            // Everything inside, including checkAutoLock and lockScreen, runs on the IO
            // dispatcher.
            withContext(Dispatchers.IO) {
                Log.d(TAG, "发送请求: $event")
                val response = apiService.updateBaseDeviceIsLock(event)
                Log.d(TAG, "请求发送成功, 响应: $response")
                val serverUsage = (response["usage_second_day"] as? Number)?.toLong() ?: -1L
                val maxUsage = (response["max_usage_second_day"] as? Number)?.toLong() ?: -1L
                Log.d(TAG, "服务端返回使用时长: ${serverUsage}秒, 最大使用: ${maxUsage}分钟")
                // 更新本地使用时长缓存（负值跳过覆盖）
                if (serverUsage >= 0L) App.usageSecondDay = serverUsage
                if (maxUsage >= 0L) App.maxUsageSecondDay = maxUsage
                // Receives the raw values, so a -1 limit from a missing field disables auto-lock
                // for this response.
                checkAutoLock(serverUsage, maxUsage)
                serverUsage
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送失败, 缓存事件", e)
            // Any exception in the block above, network or parsing, stores the event for replay by
            // sendCachedEvents.
            eventRepository.saveEvent(event)
            -1L
        }
    }

    /**
     * 检查使用时长是否达到上限，达到则自动锁屏
     */
    private fun checkAutoLock(usageSecondDay: Long, maxUsageSecondDay: Long) {
        // 上限不大于 0 时不自动锁屏
        if (maxUsageSecondDay <= 0L) return
        // Example: usage 3600 and limit 3600 passes on to locking; usage 3599 returns here; a
        // limit of 0 returned above.
        if (usageSecondDay < maxUsageSecondDay) return
        // WebSocket 未连接时跳过自动锁屏
        if (!WsClient.get(context).isWebSocketConnected()) {
            Log.w(TAG, "使用时长已达上限但 WebSocket 未连接, 跳过自动锁屏")
            return
        }
        Log.w(TAG, "使用时长已达上限, 自动锁屏: usage_second_day=$usageSecondDay, max_usage_second_day=$maxUsageSecondDay")
        lockScreen()
    }

    internal fun lockScreen() {
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            val admin = ComponentName(context, AppDeviceAdminReceiver::class.java)
            // lockNow needs AppDeviceAdminReceiver to be an active device admin; without it, the
            // floating window service is stopped instead. Exceptions from either path are logged
            // and swallowed.
            if (dpm != null && dpm.isAdminActive(admin)) {
                dpm.lockNow()
            } else {
                // 无设备管理员权限时停止悬浮窗服务
                FloatingWindowService.stopService(context)
            }
        } catch (e: Exception) {
            Log.e(TAG, "自动锁屏失败", e)
        }
    }

    private fun registerNetworkCallback() {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // onAvailable is called for each matching network that becomes available, so a replay can
        // start several times over the process lifetime.
        connectivityManager.registerNetworkCallback(
            networkRequest,
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    sendCachedEvents()
                }
            }
        )
    }

    private fun sendCachedEvents() {
        GlobalScope.launch(Dispatchers.IO) {
            // first() takes a single snapshot of the stored events; events saved after this point
            // wait for the next onAvailable.
            val events = eventRepository.getAllEvents().first()
            // 首次发送失败即停止；只删除已发送的事件，未发送的和之后缓存的留待下次重放
            for ((eventId, event) in events) {
                try {
                    // Replayed events skip the unlock cooldown, ignore the server response and
                    // never trigger checkAutoLock.
                    apiService.updateBaseDeviceIsLock(event)
                } catch (e: Exception) {
                    e.printStackTrace()
                    break
                }
                eventRepository.deleteEvent(eventId)
            }
        }
    }

    private fun getDeviceName(): String {
        // Reads the global "device_name" setting and falls back to "Device" when it is unset.
        return android.provider.Settings.Global.getString(context.contentResolver, "device_name") ?: "Device"
    }

    private fun getIpAddress(): String {
        val ips = mutableListOf<String>()
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        val ip = inetAddress.hostAddress
                        if (ip != null && ip != "127.0.0.1") {
                            ips.add(ip)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "获取IP地址失败", ex)
        }
        return ips.joinToString(" ")
    }

    private fun formatIsoTime(millis: Long): String {
        // A new formatter is built for each call because SimpleDateFormat is not thread-safe and
        // this method runs on several coroutines. XXX writes the local offset as +08:00, or Z when
        // the offset is zero.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        sdf.timeZone = TimeZone.getDefault()
        return sdf.format(Date(millis))
    }
}
