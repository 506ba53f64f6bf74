/*
 * Shows a small draggable overlay with today's accumulated usage time and, when a daily limit is
 * set, a countdown to that limit. Companion helpers route callers to the single live instance,
 * which onCreate stores and onDestroy clears. The isStarting flag covers the gap between
 * context.startService and onStartCommand, so repeated start calls in that gap only update the
 * duration. The displayed total is App.usageSecondDay plus the seconds elapsed since baseTime; a
 * main-looper runnable recomputes it every second, detects date changes, recolours the text and,
 * once the limit is reached, reports a lock event and locks the device. show() builds the view and
 * starts that runnable, while hide() saves the window position, removes the view and stops the
 * runnable.
 */
package cn.peldeto.usagetime.service

import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.handler.AppDeviceAdminReceiver
import cn.peldeto.usagetime.network.NetworkService
import cn.peldeto.usagetime.network.WsClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 悬浮窗服务
 * 管理悬浮窗的显示、隐藏和计时逻辑
 */
class FloatingWindowService : Service() {

    companion object {
        private const val TAG = "FloatingWindowService"
        private const val PREFS_NAME = "floating_window_prefs"
        private const val PREF_X = "floating_window_x"
        private const val PREF_Y = "floating_window_y"
        /**
         * Holds the service object from onCreate until onDestroy; the companion helpers reach the
         * window only through this reference.
         */
        private var instance: FloatingWindowService? = null
        /**
         * Set before a start or re-show is requested, and cleared in onStartCommand, on every
         * return path of show(), or when startService throws; volatile makes a write on one thread
         * visible to readers on others.
         */
        @Volatile
        private var isStarting: Boolean = false

        private const val FONT_NAME = "sans-serif" // 字体名称
        private const val FONT_COLOR = "#FFFFFF" // 字体颜色（白色）
        private const val FONT_COLOR_RED = "#FF0000" // 断连时字体颜色（红色）
        private const val FONT_SIZE = 15.0f // 字体大小（sp）
        private const val COUNTDOWN_FONT_SIZE = 10.0f // 倒计时字体大小（sp）
        /**
         * The leading 00 alpha byte makes this background fully transparent.
         */
        private const val BLACK_COLOR = "#00000000"
        private const val FONT_COLOR_ORANGE = "#FFA500" // 提醒颜色（橙色）
        private const val DEFAULT_X = 100 // X坐标（向右偏移100像素）
        private const val DEFAULT_Y = 100 // Y坐标（向下偏移100像素）
        private const val FONT_WEIGHT = "bold" // 字体粗细（bold表示加粗）

        /**
         * 检查服务是否运行
         */
        fun isRunning(): Boolean {
            return instance != null
        }

        /**
         * 检查悬浮窗是否已实际显示在屏幕上（containerView已attach到WindowManager）
         */
        fun isWindowVisible(): Boolean {
            // True only when an instance exists, show() has finished adding the view (isRunning),
            // and the view is still attached; a live but hidden service returns false.
            return instance?.let { it.isRunning && it.containerView?.isAttachedToWindow == true } ?: false
        }

        /**
         * 检查悬浮窗是否正在显示过程中或已显示
         */
        fun isStartingOrVisible(): Boolean {
            return isStarting || isWindowVisible()
        }

        /**
         * Returns -1 when there is no instance or the window is hidden, so callers can tell "not
         * counting" apart from zero. Example: usageSecondDay 600 and baseTime set 45 500 ms ago
         * gives 600 + 45 = 645.
         */
        fun getCurrentSeconds(): Long {
            val service = instance ?: return -1
            if (!service.isRunning) return -1
            val currentSessionSeconds = (SystemClock.elapsedRealtime() - service.baseTime) / 1000
            return App.usageSecondDay + currentSessionSeconds
        }

        /**
         * 启动悬浮窗服务
         * @param context 上下文
         * @param totalDuration 今日总使用时长（秒），省略时沿用当前的 App.usageSecondDay
         */
        fun startService(context: Context, totalDuration: Long = App.usageSecondDay) {
            
            // 检查使用时长是否已超限
            val maxSeconds = App.maxUsageSecondDay
            // A limit of 0 or less means no limit. The check reads the stored App.usageSecondDay,
            // not the totalDuration argument.
            if (maxSeconds > 0 && App.usageSecondDay >= maxSeconds) {
                Log.w(TAG, "使用时长超限, 不启动悬浮窗服务")
                return
            }
            
            Log.d(TAG, "startService called, totalDuration: $totalDuration, instance: $instance, isStarting: $isStarting")

            // 检查是否正在启动中
            if (isStarting) {
                Log.d(TAG, "悬浮窗正在启动中, 跳过重复调用")
                // 更新 duration 值
                instance?.updateDuration(totalDuration)
                return
            }

            if (instance != null) {
                // 服务已运行，更新 duration 值为传入的 totalDuration
                instance?.updateDuration(totalDuration)
                // 检查悬浮窗是否已实际显示，未显示则先 hide 再 show
                if (instance?.isRunning != true || instance?.containerView?.isAttachedToWindow != true) {
                    Log.d(TAG, "Service running but window not visible, hide then re-show")
                    isStarting = true
                    // 先 hide 再 show
                    instance?.hide()
                    instance?.show()
                } else {
                    Log.d(TAG, "Floating window already visible, skip")
                }
                return
            }

            Log.d(TAG, "Instance is null, starting service")
            isStarting = true

            // A fresh service goes through onCreate and then onStartCommand, which reads this
            // extra and calls show().
            val intent = Intent(context, FloatingWindowService::class.java)
            // 通过Intent参数传递totalDuration，在onStartCommand中读取
            intent.putExtra("extra_total_duration", totalDuration)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                // The start was refused (for example from the background), so no onStartCommand
                // will clear the flag; it is cleared here and the caller still sees the failure.
                isStarting = false
                throw e
            }
        }

        /**
         * 停止悬浮窗服务（仅隐藏，不销毁，保持状态）
         */
        fun stopService(context: Context) {
            // Only the overlay is removed; the service, its baseTime and limitLocked stay in
            // place, and a later startService re-shows the window through the instance branch.
            instance?.hide()
        }

        /**
         * 销毁悬浮窗服务（完全停止，需重新启动才能再用）
         */
        fun destroyService(context: Context) {
            // Stopping leads to onDestroy, which unregisters the connection listener, hides the
            // view and clears instance.
            val intent = Intent(context, FloatingWindowService::class.java)
            context.stopService(intent)
        }

        /**
         * 服务已运行时，用传入值更新悬浮窗的 duration 值
         */
        fun updateCurrentSeconds(seconds: Long) {
            instance?.updateDuration(seconds)
        }
    }

    private lateinit var windowManager: WindowManager
    private var containerView: LinearLayout? = null
    private var textView: TextView? = null
    private var countdownView: TextView? = null
    private var params: WindowManager.LayoutParams? = null
    private var isRunning = false
    @Volatile
    private var isShowing = false
    private lateinit var sharedPreferences: SharedPreferences

    // 拖动状态
    private var isTracking = false
    private var lastX = 0
    private var lastY = 0
    private var offsetX = 0
    private var offsetY = 0

    // 闪烁相关
    private var blinkToggle = false
    private var lastDateKey = ""
    // 超限锁定
    private var limitLocked = false

    /**
     * Bound to the main looper, so updateRunnable and every view change it makes run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 单次计时的基准值（统一使用elapsedRealtime避免系统时间跳变）
    private var baseTime = 0L

    // WebSocket 连接状态监听器
    private val connectionStateListener = object : WsClient.ConnectionStateListener {
        // Sets both lines white when connected and red otherwise; the next tick can replace this
        // with the warning colours.
        override fun onConnectionStateChanged(connected: Boolean) {
            updateTextColor(connected)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        
        // 注册 WebSocket 连接状态监听器
        WsClient.get(this).addConnectionStateListener(connectionStateListener)
        Log.d(TAG, "FloatingWindowService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand called, flags: $flags, startId: $startId, isStarting: $isStarting, isShowing: $isShowing")

        // The requested start has arrived, so later startService calls no longer take the pending
        // branch.
        isStarting = false

        // 从Intent中读取totalDuration参数
        val totalDuration = intent?.getLongExtra("extra_total_duration", 0L) ?: 0L
        if (totalDuration > 0) {
            App.usageSecondDay = totalDuration
        }

        // 每次启动都重置计时基准
        baseTime = SystemClock.elapsedRealtime()

        // 避免重复显示：未在显示过程中，且未运行或containerView未attach时才显示
        if (!isShowing && (!isRunning || containerView?.isAttachedToWindow != true)) {
            show()
            return START_REDELIVER_INTENT
        }

        Log.d(TAG, "Skip show: isShowing=$isShowing, isRunning=$isRunning")
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy called")
        
        // 移除 WebSocket 连接状态监听器
        WsClient.get(this).removeConnectionStateListener(connectionStateListener)
        
        hide()
        instance = null
        super.onDestroy()
    }

    fun show() {
        // 再次检查使用时长是否已超限 (防止在startService通过后使用时长发生变化)
        val maxSeconds = App.maxUsageSecondDay
        // Usage may have changed since startService passed its check; both flags are cleared so
        // they cannot block later starts.
        if (maxSeconds > 0 && App.usageSecondDay >= maxSeconds) {
            Log.w(TAG, "使用时长超限, 不显示悬浮窗")
            isStarting = false
            isShowing = false
            return
        }

        // 检查显示状态标志：如果已经在显示过程中，跳过
        if (isShowing) {
            Log.d(TAG, "show() already in progress, skip")
            isStarting = false
            return
        }

        // Guards against re-entry until addView succeeds or fails, where the flag is cleared
        // again.
        isShowing = true

        // 检查containerView是否已存在且已attach
        val existingView = this.containerView
        if (existingView != null && existingView.isAttachedToWindow) {
            Log.d(TAG, "Floating window already showing and attached, skip")
            isStarting = false
            isShowing = false
            return
        }

        // 如果containerView存在但未attach，先移除旧的
        if (existingView != null) {
            Log.d(TAG, "View exists but not attached, removing stale view")
            try {
                // A stale view may already be gone from the window manager, so a removal failure
                // is ignored.
                windowManager.removeView(existingView)
            } catch (e: Exception) {
                // 忽略
            }
        }

        // 停止任何残留的计时任务
        stopUpdating()

        // 清空旧引用，重新创建
        isRunning = false
        this.containerView = null
        this.textView = null
        this.countdownView = null

        // 获取WindowManager
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        val timeStr = formatTime(App.usageSecondDay)
        val textView = TextView(this).apply {
            text = timeStr
            // The initial colour follows the connection state, as updateTextColor does later.
            setTextColor(if (WsClient.get(this@FloatingWindowService).isWebSocketConnected()) Color.parseColor(FONT_COLOR) else Color.parseColor(FONT_COLOR_RED))
            typeface = Typeface.MONOSPACE
            textSize = FONT_SIZE
            gravity = Gravity.CENTER
        }
        this.textView = textView

        val countdownView = TextView(this).apply {
            // The countdown starts from the stored total; for example, a limit of 3600 with 3000
            // used shows "10:00".
            text = if (maxSeconds > 0) formatCountdown(maxSeconds - App.usageSecondDay) else ""
            setTextColor(Color.parseColor(FONT_COLOR))
            typeface = Typeface.MONOSPACE
            textSize = COUNTDOWN_FONT_SIZE// 小字号
            visibility = if (maxSeconds > 0) View.VISIBLE else View.GONE
            gravity = Gravity.CENTER
        }
        this.countdownView = countdownView

        // 圆角背景（宽度由内容决定）
        val background = GradientDrawable().apply {
            setColor(Color.parseColor(BLACK_COLOR))
            cornerRadius = 6f
        }

        val containerView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            this.background = background
            // Padding values are raw pixels.
            setPadding(10, 6, 10, 6)
            addView(textView)
            addView(countdownView)
        }
        this.containerView = containerView

        // 设置布局参数
        params = WindowManager.LayoutParams().apply {
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            // FLAG_NOT_FOCUSABLE: 窗口不获取焦点，事件可穿透（onTouchListener仍能响应）
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            format = PixelFormat.TRANSLUCENT

            // 获取上次保存的位置
            val savedX = sharedPreferences.getInt(PREF_X, DEFAULT_X)
            val savedY = sharedPreferences.getInt(PREF_Y, DEFAULT_Y)

            // 设置位置（用户拖动后优先使用上次位置）
            gravity = Gravity.TOP or Gravity.LEFT
            this.x = savedX
            this.y = savedY
        }

        // 添加到WindowManager
        try {
            // If addView throws, the flags are reset, but the detached view references stay set;
            // the next show() removes that stale view before building a new one.
            windowManager.addView(containerView, params)
            isRunning = true
            isStarting = false
            isShowing = false
            // The ticker and the drag listener start only after a successful add.
            startUpdating()
            setupTouchListener()
            Log.d(TAG, "Floating window shown at position: (${params?.x}, ${params?.y})")
        } catch (e: Exception) {
            isStarting = false
            isShowing = false
            Log.e(TAG, "Failed to show floating window", e)
        }
    }

    fun hide() {
        // Nothing was ever shown, so there is nothing to save or remove.
        if (!isRunning && containerView == null) {
            return
        }

        try {
            // 保存当前位置（安全访问params）
            val params = this.params
            if (params != null) {
                // The position is saved before removal so the next show() reopens the window in
                // the same place.
                sharedPreferences.edit().apply {
                    putInt(PREF_X, params.x)
                    putInt(PREF_Y, params.y)
                    apply()
                }
                Log.d(TAG, "Floating window position saved: (${params.x}, ${params.y})")
            }

            // 从WindowManager移除（安全访问containerView）
            val containerView = this.containerView
            if (containerView != null) {
                try {
                    windowManager.removeView(containerView)
                } catch (e: Exception) {
                    // 忽略移除视图异常（可能已移除）
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to hide floating window", e)
        } finally {
            // 无论是否成功移除视图，都清理状态
            isRunning = false
            isShowing = false
            containerView = null
            textView = null
            countdownView = null
            stopUpdating()
            Log.d(TAG, "Floating window hidden")
        }
    }

    /**
     * Replaces the stored total and restarts the session; for example, a duration of 1200 displays
     * 1200 at the next tick and 1201 a second later. A date change detected here resets the total
     * to 0. The lock is released when usage falls below a positive limit or when no limit is set,
     * which lets triggerLimitLock fire again.
     */
    fun updateDuration(duration: Long) {
        App.usageSecondDay = duration
        // 使用传入的duration值作为基准，同时重置计时基准
        baseTime = SystemClock.elapsedRealtime()
        // 跨天重置检测
        if (checkMidnightReset()) {
            Log.d(TAG, "跨天重置: 将传入值 $duration 重置为 0")
        }
        // 若使用时长已回到上限以下，解锁
        if (App.usageSecondDay < App.maxUsageSecondDay || App.maxUsageSecondDay <= 0) {
            limitLocked = false
        }
        Log.d(TAG, "Updated duration to: ${App.usageSecondDay}, reset baseTime")
    }

    private fun getTodayKey(): String {
        // The key is a yyyyMMdd string from the device clock, so two keys differ exactly when the
        // calendar day has changed.
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return sdf.format(Date())
    }

    private fun checkMidnightReset(): Boolean {
        val todayKey = getTodayKey()
        // The first call only records today's key. A later call with a different key zeroes the
        // total, restarts baseTime and returns true; every other call returns false.
        if (lastDateKey.isNotEmpty() && lastDateKey != todayKey) {
            Log.w(TAG, "检测到跨天! $lastDateKey -> $todayKey, usageSecondDay(${App.usageSecondDay}) 重置为 0")
            App.usageSecondDay = 0
            baseTime = SystemClock.elapsedRealtime()
            lastDateKey = todayKey
            return true
        }
        if (lastDateKey.isEmpty()) lastDateKey = todayKey
        return false
    }

    fun updateTextColor(connected: Boolean) {
        val color = Color.parseColor(if (connected) FONT_COLOR else FONT_COLOR_RED)
        textView?.setTextColor(color)
        countdownView?.setTextColor(color)
    }

    private fun triggerLimitLock() {
        // Set at once so that the following ticks do not start another report while this one is
        // still running.
        limitLocked = true
        val currentSessionSeconds = (SystemClock.elapsedRealtime() - baseTime) / 1000
        val totalSeconds = App.usageSecondDay + currentSessionSeconds
        Log.w(TAG, "使用时长已达上限, 上报后锁定, totalSeconds=$totalSeconds")
        // The report runs on the IO dispatcher with a 5-second cap; a timeout or other error is
        // only logged, and the device is locked anyway.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                withTimeout(5000L) {
                    NetworkService.getInstance(this@FloatingWindowService).sendLockEvent(totalSeconds)
                }
                Log.d(TAG, "超限锁屏上报成功")
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "超限锁屏上报超时, 仍然锁定设备")
            } catch (e: Exception) {
                Log.e(TAG, "超限锁屏上报失败", e)
            }
            // Back on the main thread, lockNow runs only when the device-admin receiver is active.
            // hide() then removes the overlay, but the service stays alive, so limitLocked remains
            // true until updateDuration lowers usage.
            withContext(Dispatchers.Main) {
                // 自动锁屏（dpm为null时 as?+?. 安全跳过）
                try {
                    val dpm = this@FloatingWindowService.getSystemService(DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                    val admin = ComponentName(this@FloatingWindowService, AppDeviceAdminReceiver::class.java)
                    if (dpm?.isAdminActive(admin) == true) dpm.lockNow()
                } catch (e: Exception) { Log.e(TAG, "自动锁屏失败", e) }
                hide()
            }
        }
    }

    /**
     * 启动计时
     */
    private fun startUpdating() {
        // The first tick runs as soon as the main queue reaches it; after that the runnable
        // reposts itself every 1000 ms while isRunning is true.
        handler.post(updateRunnable)
    }

    /**
     * 停止计时
     */
    private fun stopUpdating() {
        handler.removeCallbacks(updateRunnable)
    }

    private val updateRunnable = object : Runnable {
        override fun run() {
            // Once isRunning is false, the chain ends because nothing is reposted.
            if (isRunning) {
                // 跨天重置检测
                checkMidnightReset()

                // 使用elapsedRealtime以免系统时间跳变问题
                val currentSessionSeconds = (SystemClock.elapsedRealtime() - baseTime) / 1000
                val totalSeconds = App.usageSecondDay + currentSessionSeconds

                val maxSeconds = App.maxUsageSecondDay

                // 超限锁定（只触发一次）
                if (maxSeconds > 0 && totalSeconds >= maxSeconds && !limitLocked) {
                    triggerLimitLock()
                }

                val textView = this@FloatingWindowService.textView
                val countdownView = this@FloatingWindowService.countdownView
                if (textView != null && textView.isAttachedToWindow) {
                    // 通过 view.post 更新文本
                    try {
                        // The text change runs later on the view's queue, using totalSeconds and
                        // maxSeconds as captured at this tick.
                        textView.post {
                            try {
                                textView.text = formatTime(totalSeconds)
                                val remaining = maxSeconds - totalSeconds
                                if (maxSeconds > 0) {
                                    countdownView?.text = formatCountdown(remaining)
                                    countdownView?.visibility = View.VISIBLE
                                    // Colour bands: at 60 seconds or less left, the colour
                                    // alternates orange and white each tick (a one-second blink);
                                    // at 300 or less it is solid orange; otherwise the time line
                                    // follows the connection state. After the limit, remaining is
                                    // negative and the countdown shows 0.
                                    when {
                                        remaining <= 60 -> {
                                            blinkToggle = !blinkToggle
                                            val color = if (blinkToggle) Color.parseColor(FONT_COLOR_ORANGE) else Color.parseColor(FONT_COLOR)
                                            textView.setTextColor(color)
                                            countdownView?.setTextColor(color)
                                        }
                                        remaining <= 300 -> {
                                            textView.setTextColor(Color.parseColor(FONT_COLOR_ORANGE))
                                            countdownView?.setTextColor(Color.parseColor(FONT_COLOR_ORANGE))
                                        }
                                        else -> {
                                            textView.setTextColor(if (WsClient.get(this@FloatingWindowService).isWebSocketConnected()) Color.parseColor(FONT_COLOR) else Color.parseColor(FONT_COLOR_RED))
                                            countdownView?.setTextColor(Color.parseColor(FONT_COLOR))
                                        }
                                    }
                                } else {
                                    countdownView?.visibility = View.GONE
                                    textView.setTextColor(if (WsClient.get(this@FloatingWindowService).isWebSocketConnected()) Color.parseColor(FONT_COLOR) else Color.parseColor(FONT_COLOR_RED))
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error updating text view content", e)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error checking view attachment", e)
                    }
                }
                
                // 继续计时（无论view是否存在，确保数据正确累加）
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * 设置触摸事件（拖动功能）
     */
    private fun setupTouchListener() {
        // ACTION_DOWN records the raw touch point and the window origin; each move sets the origin
        // plus the finger's offset, so the window follows without jumping. Example: down at (500,
        // 800) with the window at (100, 100), then a move to (530, 760), puts the window at (130,
        // 60). ACTION_UP saves the position, and the listener returns false.
        containerView?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isTracking = true
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                    offsetX = params?.x ?: 0
                    offsetY = params?.y ?: 0
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isTracking) {
                        val deltaX = event.rawX.toInt() - lastX
                        val deltaY = event.rawY.toInt() - lastY

                        params?.x = offsetX + deltaX
                        params?.y = offsetY + deltaY

                        windowManager.updateViewLayout(containerView, params)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    isTracking = false
                    // 保存新位置
                    val params = this@FloatingWindowService.params
                    if (params != null) {
                        sharedPreferences.edit().apply {
                            putInt(PREF_X, params.x)
                            putInt(PREF_Y, params.y)
                            apply()
                        }
                        Log.d(TAG, "Floating window position saved after move: (${params.x}, ${params.y})")
                    }
                }
            }
            false
        }
    }

    /**
     * 格式化时间（秒 -> HH:MM:SS）
     */
    private fun formatTime(totalSeconds: Long): String {
        // Leading zero units are dropped: 3725 becomes "01:02:05", 125 becomes "02:05", and 42
        // becomes "42".
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
        } else if(minutes > 0) {
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        } else {
            seconds.toString()
        }
    }

    private fun formatCountdown(remainingSeconds: Long): String {
        // 负值按 0 处理
        val clamped = if (remainingSeconds < 0) 0L else remainingSeconds
        val hours = clamped / 3600
        val minutes = clamped % 3600 / 60
        val seconds = clamped % 60
        return if (hours > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
        } else if (minutes > 0) {
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        } else {
            seconds.toString()
        }
    }
}
