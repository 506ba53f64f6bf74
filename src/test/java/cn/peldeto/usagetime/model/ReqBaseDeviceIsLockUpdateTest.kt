/*
 * Checks the lock and unlock event factories of ReqBaseDeviceIsLockUpdate.
 */
package cn.peldeto.usagetime.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReqBaseDeviceIsLockUpdateTest {

    @Test
    fun factoriesStampSecondsAndOnlyLocksCarryADuration() {
        // Timestamps are in epoch seconds, so both must fall between the seconds read before and
        // after. Only the lock event carries a usage, 90 here.
        val before = System.currentTimeMillis() / 1000
        val unlock = ReqBaseDeviceIsLockUpdate.createUnlockEvent("d", "ip")
        val lock = ReqBaseDeviceIsLockUpdate.createLockEvent("d", "ip", 90)
        val after = System.currentTimeMillis() / 1000
        assertTrue(unlock.timestamp in before..after && lock.timestamp in before..after)
        assertEquals(false to null, unlock.isLock to unlock.secondsUsage)
        assertEquals(true to 90L, lock.isLock to lock.secondsUsage)
    }
}
