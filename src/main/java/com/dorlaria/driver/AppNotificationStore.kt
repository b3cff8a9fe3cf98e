/*
 * Persists the in-app notification list as JSON in shared preferences and can also mirror new
 * entries as system notifications. Every change reads the whole list, edits it and writes it back,
 * and reads return it newest first. add skips duplicate ids and caps storage, then posts through
 * the driver_events channel, which opens MainActivity on tap.
 */
package com.dorlaria.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

private const val STORE_PREFS = "sabor_driver_offline_store"
private const val KEY_CACHE = "cached_app_data"
private const val KEY_OFFLINE_ACTIONS = "offline_actions"
private const val KEY_NOTIFICATIONS = "app_notifications"

private const val EVENT_CHANNEL_ID = "driver_events"

object AppNotificationStore {
    private val gson = Gson()
    private val listType: Type = object : TypeToken<List<AppNotification>>() {}.type

    fun list(context: Context): List<AppNotification> {
        val raw = context.getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_NOTIFICATIONS, null) ?: return emptyList()
        // Unparseable stored JSON reads as an empty list instead of failing.
        return runCatching<List<AppNotification>> { gson.fromJson(raw, listType) }
            .getOrNull()
            .orEmpty()
            .sortedByDescending { it.createdAt }
    }

    fun unreadCount(context: Context): Int = list(context).count { !it.read }

    fun add(context: Context, item: AppNotification, showSystem: Boolean = true): Boolean {
        val current = list(context).toMutableList()
        // An id that is already stored is ignored and false is returned, so repeated events
        // neither duplicate the entry nor notify again.
        if (current.any { it.id == item.id }) return false
        current.add(0, item)
        // The new item sits first, so capping at 120 drops the oldest existing entries: with 120
        // stored, adding one discards the last.
        save(context, current.take(120))
        if (showSystem) showSystemNotification(context, item)
        return true
    }

    fun markAllRead(context: Context) {
        save(context, list(context).map { it.copy(read = true) })
    }

    fun markRead(context: Context, id: String) {
        // An unknown id leaves every entry unchanged but still rewrites the list.
        save(context, list(context).map { if (it.id == id) it.copy(read = true) else it })
    }

    fun clear(context: Context) {
        context.getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_NOTIFICATIONS).apply()
    }

    private fun save(context: Context, items: List<AppNotification>) {
        context.getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_NOTIFICATIONS, gson.toJson(items)).apply()
    }

    private fun showSystemNotification(context: Context, item: AppNotification) {
        ensureChannel(context)
        // On Android 13 and later without notification permission nothing is posted, but the item
        // has already been stored.
        if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_notifications", true)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            item.id.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, EVENT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(item.title)
            .setContentText(item.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.message))
            .setPriority(if (item.priority == "high") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        // The id is the same hash as the request code, so posting an id again replaces its earlier
        // system notification.
        NotificationManagerCompat.from(context).notify(item.id.hashCode(), builder.build())
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            EVENT_CHANNEL_ID,
            "Eventos das entregas",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Novas entregas, alterações de rota, cancelamentos e informações financeiras."
        }
        // Creating an existing channel id again does not reset it, so calling this before every
        // post is allowed.
        manager.createNotificationChannel(channel)
    }
}
