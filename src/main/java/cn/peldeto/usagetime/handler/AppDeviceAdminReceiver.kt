package cn.peldeto.usagetime.handler

import android.app.admin.DeviceAdminReceiver

/**
 * 设备管理员接收器：激活后应用可通过 DevicePolicyManager.lockNow() 锁定屏幕 (res/xml/device_admin_policies)
 */
class AppDeviceAdminReceiver : DeviceAdminReceiver()
