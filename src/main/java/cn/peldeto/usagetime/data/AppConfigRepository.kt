/*
 * Persists a list of BaseAppIsCount entries as one Gson JSON string under a single key in the
 * shared "settings" DataStore, and reads it back as a package-to-flag map. Saving replaces the
 * whole stored list, reading re-parses the string on every emission of the store, and clearing
 * removes the key so readers get an empty map.
 */
package cn.peldeto.usagetime.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import cn.peldeto.usagetime.network.BaseAppIsCount
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's shared preferences DataStore (AppConfigRepository, EventRepository). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class AppConfigRepository(
    private val context: Context,
    private val gson: Gson
) {
    companion object {
        private const val BASE_APP_IS_COUNT_KEY = "base_app_is_count"
    }

    // 保存 baseAppIsCount 数据
    suspend fun saveBaseAppIsCount(appCounts: List<BaseAppIsCount>) {
        val jsonString = gson.toJson(appCounts)
        context.dataStore.edit { preferences ->
            preferences[stringPreferencesKey(BASE_APP_IS_COUNT_KEY)] = jsonString
        }
    }

    // 获取 baseAppIsCount 数据
    fun getBaseAppIsCount(): Flow<Map<String, Boolean>> {
        // Emits again whenever the shared store changes, not only when this key does.
        return context.dataStore.data.map { preferences ->
            val jsonString = preferences[stringPreferencesKey(BASE_APP_IS_COUNT_KEY)]

            if (jsonString == null) {
                emptyMap()
            } else {
                try {
                    // The TypeToken keeps the generic element type, so Gson builds BaseAppIsCount
                    // objects instead of untyped maps.
                    val type = object : TypeToken<List<BaseAppIsCount>>() {}.type
                    val appCounts: List<BaseAppIsCount> = gson.fromJson(jsonString, type)
                    // associate keeps the last entry for a repeated name_package, e.g.
                    // [(a,true),(a,false)] gives {a=false}.
                    appCounts.associate { it.name_package to it.is_count }
                } catch (e: Exception) {
                    // Malformed JSON is logged and treated like missing data, so the flow keeps
                    // emitting instead of failing.
                    e.printStackTrace()
                    emptyMap<String, Boolean>()
                }
            }
        }
    }

    // 清除 baseAppIsCount 数据
    suspend fun clearBaseAppIsCount() {
        context.dataStore.edit { preferences ->
            preferences.remove(stringPreferencesKey(BASE_APP_IS_COUNT_KEY))
        }
    }
}
