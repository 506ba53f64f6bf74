package cn.peldeto.usagetime.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * A separate DataStore file named "device_usage"; the delegate keeps a single instance per process
 * for this name.
 */
private val Context.deviceUsageDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "device_usage"
)
