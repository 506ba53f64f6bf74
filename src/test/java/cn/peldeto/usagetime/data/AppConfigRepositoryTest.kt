/*
 * Checks how AppConfigRepository stores the per-app counting flags.
 */
package cn.peldeto.usagetime.data

import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.network.BaseAppIsCount
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AppConfigRepositoryTest : AppTest() {

    @Test
    fun countingFlagsAreSavedReplacedAndClearedLaterEntryWinning() = runBlocking {
        val repository = AppConfigRepository(app, Gson())
        repository.saveBaseAppIsCount(listOf(BaseAppIsCount("a", true), BaseAppIsCount("b", true)))
        // Each save replaces the whole stored map, so a and b are gone. Within one list, a later
        // entry for the same key overrides an earlier one.
        repository.saveBaseAppIsCount(listOf(BaseAppIsCount("c", true), BaseAppIsCount("c", false)))
        assertEquals(mapOf("c" to false), repository.getBaseAppIsCount().first())
        repository.clearBaseAppIsCount()
        assertEquals(emptyMap<String, Boolean>(), repository.getBaseAppIsCount().first())
    }
}
