/*
 * Keeps a single CachedAppData snapshot as Gson JSON under one preferences key. Each save
 * overwrites the previous snapshot, and load returns null when nothing is stored.
 */
package com.dorlaria.driver

import android.content.Context
import com.google.gson.Gson

internal object OfflineCache {
    private val gson = Gson()

    fun save(context: Context, data: CachedAppData) {
        context.getSharedPreferences("sabor_driver_offline_store", Context.MODE_PRIVATE)
            .edit()
            .putString("cached_app_data", gson.toJson(data))
            .apply()
    }

    fun load(context: Context): CachedAppData? {
        val raw = context.getSharedPreferences("sabor_driver_offline_store", Context.MODE_PRIVATE)
            .getString("cached_app_data", null)
            ?: return null
        // If the stored JSON cannot be parsed, load returns null, so callers see it the same as an
        // empty cache instead of crashing.
        return runCatching { gson.fromJson(raw, CachedAppData::class.java) }.getOrNull()
    }

    fun clear(context: Context) {
        context.getSharedPreferences("sabor_driver_offline_store", Context.MODE_PRIVATE)
            .edit()
            .remove("cached_app_data")
            .apply()
    }
}
