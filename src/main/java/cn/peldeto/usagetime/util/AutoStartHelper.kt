/*
 * Finds the device maker's auto-start settings screen and opens it. screensForThisRom() matches
 * Build.MANUFACTURER against the keyword lists of AUTO_START_SCREENS, and both public methods work
 * from its result. An unmatched device has no candidates, so hasAutoStartSettings() is false and
 * openAutoStartSettings() returns false.
 */
package cn.peldeto.usagetime.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * 自启动管理：国产 ROM (小米/红米、华为/荣耀、OPPO/Realme/OnePlus、vivo/iQOO) 的自启动设置页面
 */
object AutoStartHelper {

    private const val TAG = "AutoStartHelper"

    /**
     * Each key lists manufacturer keywords; its value lists candidate screens in the order they
     * are tried.
     */
    private val AUTO_START_SCREENS = mapOf(
        listOf("xiaomi", "redmi") to listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        ),
        listOf("huawei", "honor") to listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        ),
        listOf("oppo", "realme", "oneplus") to listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")
        ),
        listOf("vivo", "iqoo") to listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
        )
    )

    private fun screensForThisRom(): List<ComponentName> {
        // The manufacturer is lowercased and trimmed, and the first entry with a keyword contained
        // in it wins, so extra words around a keyword still match. A missing value becomes empty
        // and matches nothing.
        val manufacturer = Build.MANUFACTURER?.lowercase()?.trim() ?: ""
        return AUTO_START_SCREENS.entries
            .firstOrNull { (names, _) -> names.any { manufacturer.contains(it) } }?.value ?: emptyList()
    }

    /** 当前 ROM 是否有自启动管理 */
    fun hasAutoStartSettings(): Boolean = screensForThisRom().isNotEmpty()

    /** 打开自启动管理页面, 无法打开时返回 false */
    fun openAutoStartSettings(context: Context): Boolean {
        for (component in screensForThisRom()) {
            // NEW_TASK lets a non-Activity context, such as a service or the application, start
            // the screen.
            val intent = Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Components not installed on this device are skipped. A screen that resolves but
            // refuses to start is logged, and the next candidate is tried.
            if (intent.resolveActivity(context.packageManager) == null) continue
            try {
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                Log.w(TAG, "无法打开自启动设置: $component", e)
            }
        }
        return false
    }
}
