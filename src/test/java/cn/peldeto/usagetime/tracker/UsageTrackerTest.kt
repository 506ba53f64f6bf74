/*
 * Drives UsageTracker through screen broadcasts and reads the results back from
 * DeviceUsageRepository. One test unlocks, locks and unlocks again, then expects one period from
 * App.timeUnlock to App.timeLock, a matching total and a first-unlock time inside the test's span,
 * and no change after tracking starts again. The other writes a raw period string with malformed
 * records and expects them dropped.
 */
package cn.peldeto.usagetime.tracker

import android.content.Context
import android.content.Intent
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.peldeto.usagetime.App
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.data.DeviceUsageRepository
import cn.peldeto.usagetime.data.UsagePeriod
import cn.peldeto.usagetime.service.UsageTrackingService
import cn.peldeto.usagetime.stub.AndroidHost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UsageTrackerTest : AppTest() {

    private val repository by lazy { DeviceUsageRepository(app) }
    /**
     * Takes the flow's first value, a snapshot at call time.
     */
    private fun periods() = runBlocking { repository.getUsagePeriods().first() }

    @Test
    fun unlockLockUnlockRecordsTheFirstUnlockAndOnePeriod() {
        val start = System.currentTimeMillis()
        AndroidHost.grantAsUser()
        UsageTrackingService.startService(app)
        AndroidHost.serveServices()
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        awaitRequests("/v1/base_device/is_lock", 1)
        val unlock = App.timeUnlock
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        awaitRequests("/v1/base_device/is_lock", 2)
        val lock = App.timeLock
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        assertTrue(AndroidHost.runUntil { periods().isNotEmpty() })

        // The duration is lock minus unlock: an unlock at 1000 and a lock at 4000 give
        // UsagePeriod(1000, 4000, 3000).
        assertEquals(listOf(UsagePeriod(unlock, lock, lock - unlock)), periods())
        assertEquals(lock - unlock, runBlocking { repository.getTotalUsageTime().first() })
        val firstUnlock = runBlocking { repository.getFirstUnlockTime().first() }
        assertTrue(firstUnlock in start..unlock)

        UsageTracker.getInstance(app).startTracking()
        // Five 100 ms clock steps with 500 ms real sleeps give 2.5 s of real time for a duplicate
        // period to appear.
        AndroidHost.run(500, realStep = 500)
        assertEquals(1, periods().size)
        assertEquals(firstUnlock, runBlocking { repository.getFirstUnlockTime().first() })
    }

    @Test
    fun aStoredPeriodWithABadFieldIsDroppedAndTheRestKept() {
        // Calls the top-level getDeviceUsageDataStore reflectively with a null receiver, so the
        // test can write the stored string without going through the repository.
        @Suppress("UNCHECKED_CAST")
        val store = Class.forName(DeviceUsageRepository::class.java.name + "Kt")
            .getDeclaredMethod("getDeviceUsageDataStore", Context::class.java)
            .apply { isAccessible = true }.invoke(null, app) as DataStore<Preferences>
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        runBlocking {
            // The string holds three records split by ';': the first is well formed, the second
            // has a non-numeric field and the third has only two fields; only the first is
            // expected to survive.
            store.edit { it[stringPreferencesKey("${today}_usage_periods")] = "1000,2000,1000;30x0,3500,500;4000,4500" }
            repository.addUsagePeriod(5000, 5600, 600)
        }
        assertEquals(listOf(UsagePeriod(1000, 2000, 1000), UsagePeriod(5000, 5600, 600)), periods())
    }
}
