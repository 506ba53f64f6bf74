/*
 * Runs ServiceGuardWorker.doWork once with hand-built WorkerParameters and checks the outcome: a
 * success result, a running UsageTrackingService, a floating window, an unlock report with is_lock
 * false and one queued one-time guard work. The worker runs on an IO coroutine while AndroidHost
 * turns the main looper, so main-thread work the worker waits on can still proceed.
 */
package cn.peldeto.usagetime.service

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import cn.peldeto.usagetime.AppTest
import cn.peldeto.usagetime.stub.AndroidHost
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServiceGuardWorkerTest : AppTest() {

    /**
     * Builds a proxy of interface T whose every call answers null; T must be an interface, since
     * Proxy implements only interfaces.
     */
    private inline fun <reified T> nothing(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    @Test
    fun guardRestartsServiceAndWindowReportsTheUnlockAndRenewsItself() {
        AndroidHost.grantAsUser()
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), nothing(), nothing())
        // Runs off the test thread, which stays free to turn the main looper.
        val run = GlobalScope.async(Dispatchers.IO) { ServiceGuardWorker(app, params).doWork() }
        assertTrue(AndroidHost.runUntil { run.isCompleted })

        // getCompleted throws unless the deferred is done, which the assertion above ensures.
        assertEquals(ListenableWorker.Result.success(), run.getCompleted())
        AndroidHost.run(100)
        assertTrue(UsageTrackingService.isRunning())
        assertTrue(AndroidHost.windowTexts().isNotEmpty())
        assertTrue(received("/v1/base_device/is_lock").first().contains("\"is_lock\":false"))
        val next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("service_guard_one_time_work").get()
        assertEquals(1, next.size)
    }
}
