package cn.peldeto.usagetime

import android.app.Application
import androidx.work.Configuration

/**
 * The application: holds the process-wide usage figures that every receiver and service shares,
 * and initialises WorkManager on demand (there is no manifest merging to add its start-up provider).
 */
class App : Application(), Configuration.Provider {

    companion object {
        lateinit var instance: App
            private set

        /** Today's usage in seconds. */
        @Volatile
        var usageSecondDay = 0L

        /** The day's limit in seconds; 0 or less means no limit. */
        @Volatile
        var maxUsageSecondDay = 0L

        /** Last unlock, epoch milliseconds. */
        @Volatile
        var timeUnlock = 0L

        /** Last lock, epoch milliseconds. */
        @Volatile
        var timeLock = 0L

        /** Set while the server confirms that the day's limit is reached. */
        @Volatile
        var usageLimitLocked = false
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
