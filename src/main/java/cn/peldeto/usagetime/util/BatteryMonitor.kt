package cn.peldeto.usagetime.util

import android.content.Context
import android.os.BatteryManager
import cn.peldeto.usagetime.App

/**
 * The battery level that the system reports, read through the application's context.
 */
object BatteryMonitor {

    /** Battery percentage (0-100). */
    fun getLevel(): Int {
        val batteryManager = App.instance.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }
}
