/*
 * Moves the stored last_heartbeat back and calls markHeartbeat to see which gaps count as an
 * interruption: a 5-minute gap does not, a 30-minute gap does. After such a gap the prompt stays
 * off once markPromptShown or resetKillCount is called, until the next long gap.
 */
package cn.peldeto.usagetime.util

import cn.peldeto.usagetime.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeepAliveHelperTest : AppTest() {

    private fun lastHeartbeatMinutesAgo(minutes: Long) {
        app.getSharedPreferences("keep_alive_prefs", 0).edit()
            .putLong("last_heartbeat", System.currentTimeMillis() - minutes * 60_000).commit()
    }

    @Test
    fun onlyAHeartbeatGapBeyondTheCadenceCountsAnInterruptionPromptedOnce() {
        KeepAliveHelper.markHeartbeat(app)
        assertFalse(KeepAliveHelper.shouldShowProtectionPrompt(app))
        // A 5-minute gap is not counted.
        lastHeartbeatMinutesAgo(5)
        KeepAliveHelper.markHeartbeat(app)
        assertFalse(KeepAliveHelper.shouldShowProtectionPrompt(app))

        lastHeartbeatMinutesAgo(30)
        KeepAliveHelper.markHeartbeat(app)
        assertTrue(KeepAliveHelper.shouldShowProtectionPrompt(app))
        KeepAliveHelper.markPromptShown(app)
        assertFalse(KeepAliveHelper.shouldShowProtectionPrompt(app))

        lastHeartbeatMinutesAgo(30)
        KeepAliveHelper.markHeartbeat(app)
        assertTrue(KeepAliveHelper.shouldShowProtectionPrompt(app))
        // resetKillCount turns the prompt off too, as markPromptShown did.
        KeepAliveHelper.resetKillCount(app)
        assertFalse(KeepAliveHelper.shouldShowProtectionPrompt(app))
    }
}
