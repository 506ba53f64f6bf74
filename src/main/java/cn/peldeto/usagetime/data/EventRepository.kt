package cn.peldeto.usagetime.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import cn.peldeto.usagetime.network.ReqUpdateBaseDeviceIsLock
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 事件仓库类，用于管理事件数据的本地存储
 *
 * 该类负责事件数据的持久化存储、检索和删除操作，
 * 使用DataStore作为底层存储实现，通过JSON序列化事件对象
 *
 * @property context 应用上下文，用于访问DataStore
 * @property gson JSON序列化工具，用于对象与JSON字符串的转换
 */
class EventRepository(private val context: Context, private val gson: Gson) {
    companion object {
        /** 最后事件ID的存储键 */
        private val LAST_EVENT_ID = longPreferencesKey("last_event_id")
        /** 事件存储的键前缀 */
        private const val EVENT_PREFIX = "event_"
    }

    /**
     * 保存事件到本地存储
     *
     * @param event 要保存的事件数据
     * @return 生成的事件ID
     *
     * 功能说明：
     * 1. 为事件生成唯一ID
     * 2. 将事件对象序列化为JSON字符串
     * 3. 使用前缀+ID作为键存储事件
     * 4. 更新最后事件ID记录
     */
    suspend fun saveEvent(event: ReqUpdateBaseDeviceIsLock): Long {
        // IDs start at 1; with last ID 5 the event is stored under "event_6".
        var eventId = 0L
        context.dataStore.edit { preferences ->
            // The ID is taken inside the edit, which DataStore runs one at a time, so events saved
            // concurrently get different IDs.
            eventId = getNextEventId(preferences)
            preferences[stringPreferencesKey("$EVENT_PREFIX$eventId")] = gson.toJson(event)
            // The counter is written in the same edit as the event, so readers see both or
            // neither.
            preferences[LAST_EVENT_ID] = eventId
        }
        return eventId
    }

    /**
     * 获取所有事件
     *
     * @return 事件ID到事件的Flow（按ID升序）
     *
     * 功能说明：
     * 1. 获取最后一个事件ID
     * 2. 从1到最后一个ID遍历所有事件
     * 3. 将JSON字符串反序列化为事件对象
     * 4. 返回事件ID到事件的Flow，以便逐条删除
     */
    fun getAllEvents(): Flow<Map<Long, ReqUpdateBaseDeviceIsLock>> {
        return context.dataStore.data.map { preferences ->
            val events = linkedMapOf<Long, ReqUpdateBaseDeviceIsLock>()
            // With nothing saved this is 0, and 1..0 is empty, giving an empty map.
            val lastEventId = preferences[LAST_EVENT_ID] ?: 0L

            // 遍历所有可能的事件ID
            for (i in 1..lastEventId) {
                // Deleted IDs leave gaps in 1..last; missing keys are skipped, so the map keeps
                // ascending ID order.
                preferences[stringPreferencesKey("$EVENT_PREFIX$i")]?.let { jsonString ->
                    try {
                        val event = gson.fromJson(jsonString, ReqUpdateBaseDeviceIsLock::class.java)
                        // fromJson returns null for the JSON text "null"; the !! then throws into
                        // the catch, so that entry is skipped like malformed JSON.
                        events[i] = event!!
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            events
        }
    }

    /**
     * 根据事件ID删除事件
     *
     * @param eventId 要删除的事件ID
     *
     * 功能说明：
     * 1. 使用事件ID构建存储键
     * 2. 删除对应的事件数据
     */
    suspend fun deleteEvent(eventId: Long) {
        // LAST_EVENT_ID is left unchanged, so later saves keep counting up and do not reuse this
        // ID.
        context.dataStore.edit { preferences ->
            preferences.remove(stringPreferencesKey("$EVENT_PREFIX$eventId"))
        }
    }

    /**
     * 删除所有事件
     *
     * 功能说明：
     * 1. 获取最后一个事件ID
     * 2. 删除从1到最后一个ID的所有事件
     * 3. 清除最后事件ID记录
     */
    suspend fun deleteAllEvents() {
        context.dataStore.edit { preferences ->
            val lastEventId = preferences[LAST_EVENT_ID] ?: 0L
            // 删除所有事件
            for (i in 1..lastEventId) {
                preferences.remove(stringPreferencesKey("$EVENT_PREFIX$i"))
            }
            // 清除最后事件ID记录
            preferences.remove(LAST_EVENT_ID)
        }
    }

    /**
     * 获取下一个事件ID
     *
     * @return 下一个可用的事件ID
     *
     * 功能说明：
     * 1. 获取最后一个事件ID
     * 2. 返回下一个ID（最后ID加1）
     */
    private fun getNextEventId(preferences: Preferences): Long {
        val lastId = preferences[LAST_EVENT_ID] ?: 0L
        return lastId + 1
    }
}
