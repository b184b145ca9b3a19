/*
 * Keeps geolocation settings in the geoStore preferences DataStore: an enabled flag, a
 * permission-denial timestamp, a log of point shows and a category-to-card map. Each getter reads
 * the store's first data snapshot, and each setter writes one key through edit. Shows are packed
 * into one string as "merchantId:atMillis" entries joined by '|', while primary cards are stored
 * as one JSON object string.
 */
package ru.wellerex.app.geo

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Геолокационные настройки, учёт показов точек и основные карты по категориям
 */
object GeoSettings {

    private val enabledKey = booleanPreferencesKey("enabled")
    private val deniedKey = longPreferencesKey("denied_until")
    private val showsKey = stringPreferencesKey("shows")
    private val primaryKey = stringPreferencesKey("primary")

    /** Включена ли геолокация  */
    suspend fun enabled(context: Context): Boolean =
        context.geoStore.data.first()[enabledKey] == true

    /**
     * Blocks the calling thread until the store has been read, for callers outside coroutines.
     */
    fun enabledNow(context: Context): Boolean = runBlocking { enabled(context) }

    suspend fun setEnabled(context: Context, value: Boolean) {
        context.geoStore.edit { it[enabledKey] = value }
    }

    /** Сохранённая метка отказа в разрешении, 0 если не задана  */
    suspend fun deniedUntil(context: Context): Long =
        context.geoStore.data.first()[deniedKey] ?: 0L

    suspend fun setDeniedUntil(context: Context, at: Long) {
        context.geoStore.edit { it[deniedKey] = at }
    }

    /** Сохранённые показы точек  */
    suspend fun shows(context: Context): List<ShowMark> {
        val raw = context.geoStore.data.first()[showsKey] ?: ""
        if (raw.isBlank()) return emptyList()
        // Entries that lack exactly one ':' or have a non-numeric time are dropped, so
        // "m1:100|bad|m2:x" yields only ShowMark("m1", 100).
        return raw.split('|').mapNotNull {
            val p = it.split(':')
            if (p.size == 2) ShowMark(p[0], p[1].toLongOrNull() ?: return@mapNotNull null) else null
        }
    }

    /**
     * Rewrites the whole list, so with 40 shows stored, adding one drops the oldest.
     */
    suspend fun addShow(context: Context, mark: ShowMark) {
        // хранятся только последние 40 показов
        val merged = (shows(context) + mark).takeLast(40)
        context.geoStore.edit {
            it[showsKey] = merged.joinToString("|") { m -> "${m.merchantId}:${m.atMillis}" }
        }
    }

    /** Основная карта по категории: "<categoryId>" -> cardId  */
    suspend fun primary(context: Context): Map<String, String> {
        val raw = context.geoStore.data.first()[primaryKey] ?: ""
        if (raw.isBlank()) return emptyMap()
        val obj = JSONObject(raw)
        // Keeps the JSON key order and reads every value with getString.
        return obj.keys().asSequence().associateWith { obj.getString(it) }
    }

    suspend fun setPrimary(context: Context, categoryId: String, cardId: String) {
        val map = primary(context).toMutableMap()
        // A blank cardId removes the category's primary card instead of storing an empty value.
        if (cardId.isBlank()) {
            map.remove(categoryId)
        } else {
            map[categoryId] = cardId
        }
        context.geoStore.edit {
            it[primaryKey] = JSONObject(map).toString()
        }
    }
}
