/*
 * Keeps a queue of driver actions that could not be sent (delivery steps, GPS fixes and
 * online/offline status changes) as one JSON list in private SharedPreferences, and replays it to
 * the server. Every read goes through list, which parses the whole queue and orders it by
 * createdAt. Writes replace the whole list through save, and clear removes it. enqueue filters
 * duplicates, caps stored locations and asks OfflineSyncScheduler to schedule a run. sync sends up
 * to one batch, posts notifications through AppNotificationStore for each outcome and writes back
 * what is left.
 */
package com.dorlaria.driver

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.HttpException

internal object OfflineActionStore {
    /**
     * Cap on stored location entries, applied by compactLocations on each enqueue that adds an
     * item; other action types are never trimmed.
     */
    private const val MAX_OFFLINE_LOCATIONS = 1_000
    /**
     * Most actions sent by one sync call; the rest wait for a later run.
     */
    private const val MAX_SYNC_BATCH = 100
    /**
     * These type strings are persisted inside the JSON, so changing one leaves already queued
     * entries matching no branch in sync, which then counts them as rejected.
     */
    const val TYPE_DELIVERY_ACTION = "delivery_action"
    const val TYPE_LOCATION = "location"
    const val TYPE_DRIVER_STATUS = "driver_status"
    private val gson = Gson()
    /**
     * A TypeToken keeps the generic element type that Gson needs to build OfflineAction objects
     * rather than maps.
     */
    private val listType = object : TypeToken<List<OfflineAction>>() {}.type

    fun list(context: Context): List<OfflineAction> {
        val raw = context.getSharedPreferences("sabor_driver_offline_store", Context.MODE_PRIVATE)
            .getString("offline_actions", null) ?: return emptyList()
        // A missing key, unparseable JSON or a null parse result all yield an empty list. Sorting
        // here gives every caller oldest-first order, which sync batching and the latest-status
        // check in enqueue rely on.
        return runCatching { gson.fromJson<List<OfflineAction>>(raw, listType) }.getOrNull()
            .orEmpty()
            .sortedBy { it.createdAt }
    }

    /**
     * Each count call parses the whole stored queue again.
     */
    fun count(context: Context): Int = list(context).count { it.type != TYPE_LOCATION }
    fun locationCount(context: Context): Int = list(context).count { it.type == TYPE_LOCATION }

    fun enqueue(context: Context, action: OfflineAction) {
        // Read-modify-write of the whole list: the new action is checked and appended against a
        // fresh read, then everything is saved back.
        val items = list(context).toMutableList()
        // Locations are deduplicated only by id, so many fixes can coexist; a status change is a
        // duplicate only of the latest queued status, so switching back to an earlier choice is
        // kept; other actions count as duplicates when type, deliveryId, deliveryAction and online
        // all match, so repeating the same tap queues once.
        val duplicate = if (action.type == TYPE_LOCATION) {
            items.any { it.id == action.id }
        } else if (action.type == TYPE_DRIVER_STATUS) {
            // lastOrNull walks the createdAt-sorted list, so this compares against the newest
            // queued status only. Example: queued online, then offline; a new online is not a
            // duplicate of the last entry, so it is kept.
            items.lastOrNull { it.type == TYPE_DRIVER_STATUS }?.online == action.online
        } else {
            items.any {
                it.type == action.type &&
                    it.deliveryId == action.deliveryId &&
                    it.deliveryAction == action.deliveryAction &&
                    it.online == action.online
            }
        }
        // Nothing is saved or scheduled for a duplicate, so a repeated tap does not trigger an
        // extra sync run.
        if (!duplicate) {
            items.add(action)
            // The new action is appended after the sorted read, so it is last in list order and
            // survives location trimming.
            save(context, compactLocations(items))
            OfflineSyncScheduler.schedule(context)
        }
    }

    fun enqueueLocation(
        context: Context,
        latitude: Double,
        longitude: Double,
        accuracy: Float?,
        speed: Float?,
        heading: Float?,
        battery: Int?,
        capturedAt: Long
    ) {
        // Passes only the GPS fields. The id and creation time come from OfflineAction itself, and
        // because locations are deduplicated by id, each call normally queues a new entry.
        enqueue(
            context,
            OfflineAction(
                type = TYPE_LOCATION,
                latitude = latitude,
                longitude = longitude,
                accuracy = accuracy,
                speed = speed,
                heading = heading,
                battery = battery,
                capturedAt = capturedAt
            )
        )
    }

    suspend fun sync(context: Context, authorization: String): OfflineSyncResult {
        val items = list(context)
        // An empty queue returns the default result without touching the network or storage.
        if (items.isEmpty()) return OfflineSyncResult()
        val batch = items.take(MAX_SYNC_BATCH)
        var synced = 0
        var failed = 0
        // Working copy: successful or rejected actions are removed from it, and the difference
        // with items later tells which ids were handled.
        val remaining = items.toMutableList()

        for (action in batch) {
            try {
                val ok = when (action.type) {
                    TYPE_DELIVERY_ACTION -> {
                        val deliveryId = action.deliveryId
                        val kind = action.deliveryAction
                        // A delivery action missing its id or kind counts as a server rejection,
                        // so it is dropped and reported rather than retried forever.
                        if (deliveryId == null || kind == null) false
                        else ApiClient.api.deliveryAction("driver/deliveries/$deliveryId/$kind", authorization).success
                    }
                    TYPE_LOCATION -> {
                        val latitude = action.latitude
                        val longitude = action.longitude
                        if (latitude == null || longitude == null) false
                        else ApiClient.api.location(
                            authorization = authorization,
                            body = LocationReq(
                                latitude = latitude,
                                longitude = longitude,
                                accuracy = action.accuracy,
                                speed = action.speed,
                                heading = action.heading,
                                battery = action.battery,
                                capturedAt = action.capturedAt ?: action.createdAt,
                                clientEventId = action.id
                            )
                        ).success
                    }
                    TYPE_DRIVER_STATUS -> ApiClient.api.driverStatus(
                        authorization = authorization,
                        body = DriverStatusReq(action.online == true)
                    ).success
                    else -> false
                }
                if (ok) {
                    // removeAll drops every entry sharing this id, not just one.
                    remaining.removeAll { it.id == action.id }
                    synced += 1
                    if (action.type != TYPE_LOCATION) {
                        // Success notices for non-location actions are stored with showSystem =
                        // false; GPS fixes produce none, so hundreds of replayed positions add no
                        // entries.
                        AppNotificationStore.add(
                            context,
                            AppNotification(
                                id = "offline_synced_${action.id}",
                                type = "offline_sync",
                                title = "Ação sincronizada",
                                message = "${offlineActionLabel(action)} foi enviada ao sistema.",
                                orderId = action.orderId,
                                priority = "normal"
                            ),
                            showSystem = false
                        )
                    }
                    // A synced finish also records a payment confirmation. Its id is built from
                    // deliveryId, so one delivery maps to one such notification id.
                    if (action.type == TYPE_DELIVERY_ACTION && action.deliveryAction == "finish") {
                        val orderLabel = action.orderId ?: action.deliveryId
                        AppNotificationStore.add(
                            context,
                            AppNotification(
                                id = "payment_confirmed_offline_${action.deliveryId}",
                                type = "payment_confirmed",
                                title = "Pagamento confirmado",
                                message = "A conclusão do pedido #$orderLabel foi confirmada pelo sistema.",
                                orderId = action.orderId
                            )
                        )
                    }
                } else {
                    // A false success flag is final: the action leaves the queue and the driver is
                    // told.
                    remaining.removeAll { it.id == action.id }
                    failed += 1
                    notifyRejected(context, action, "O servidor recusou a ação pendente.")
                }
            } catch (e: HttpException) {
                // Auth errors, server errors, timeouts and rate limits stop the batch; other client errors drop the action
                if (e.code() == 401 || e.code() !in 400..499 || e.code() in listOf(408, 429)) {
                    // Example: 404 or 422 drops this action and continues; 401, 408, 429 or 500
                    // stops here and leaves this and every later batch item queued.
                    break
                }
                remaining.removeAll { it.id == action.id }
                failed += 1
                notifyRejected(context, action, "A ação não pôde ser aplicada pelo servidor (HTTP ${e.code()}).")
            } catch (_: Throwable) {
                // Any non-HTTP failure, such as a network error, also stops the loop with the
                // current action still queued.
                break
            }
        }

        // Only the actions sent or dropped above leave the queue, read again here so that actions
        // queued during the network calls stay; everything beyond the first MAX_SYNC_BATCH items,
        // plus whatever the loop left untouched after a break, stays too; with 250 queued and no
        // errors, 150 remain.
        val handledIds = items.map { it.id }.toSet() - remaining.map { it.id }.toSet()
        // Re-reading instead of saving remaining keeps anything enqueued while the requests were
        // running.
        val pending = list(context).filterNot { it.id in handledIds }
        save(context, pending)
        // pending.size counts every type, locations included, unlike count().
        return OfflineSyncResult(synced, failed, pending.size)
    }

    fun clear(context: Context) {
        // Only removes the stored list; a sync already scheduled runs later against an empty
        // queue.
        context.getSharedPreferences("sabor_driver_offline_store", Context.MODE_PRIVATE).edit().remove("offline_actions").apply()
    }

    private fun save(context: Context, items: List<OfflineAction>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following list call already sees the new queue.
        context.getSharedPreferences("sabor_driver_offline_store", Context.MODE_PRIVATE)
            .edit().putString("offline_actions", gson.toJson(items)).apply()
    }

    private fun notifyRejected(context: Context, action: OfflineAction, reason: String) {
        AppNotificationStore.add(
            context,
            AppNotification(
                id = if (action.type == TYPE_LOCATION) "offline_gps_failed" else "offline_failed_${action.id}",
                type = "offline_sync_failed",
                title = if (action.type == TYPE_LOCATION) "GPS offline não sincronizado" else "Ação offline não sincronizada",
                message = if (action.type == TYPE_LOCATION) {
                    "Uma ou mais posições GPS salvas não puderam ser aplicadas pelo servidor. $reason"
                } else {
                    "${offlineActionLabel(action)}. $reason"
                },
                priority = "high"
            )
        )
    }

    /**
     * Builds the Portuguese label used in success and rejection messages; a location label shows
     * the capture time, or the queue time when none was stored.
     */
    private fun offlineActionLabel(action: OfflineAction): String = when (action.type) {
        TYPE_DELIVERY_ACTION -> when (action.deliveryAction) {
            "start" -> "Início da entrega #${action.deliveryId}"
            "finish" -> "Conclusão da entrega #${action.deliveryId}"
            else -> "Atualização da entrega #${action.deliveryId}"
        }
        TYPE_LOCATION -> "Posição GPS de ${action.capturedAt ?: action.createdAt}"
        TYPE_DRIVER_STATUS -> if (action.online == true) "Alteração para online" else "Alteração para offline"
        else -> "Ação pendente"
    }

    // Keeps only the newest MAX_OFFLINE_LOCATIONS location entries
    private fun compactLocations(items: List<OfflineAction>): List<OfflineAction> {
        val locations = items.filter { it.type == TYPE_LOCATION }
        if (locations.size <= MAX_OFFLINE_LOCATIONS) return items.sortedBy { it.createdAt }
        // takeLast follows list order, oldest first after sorting. Example: 1,001 queued locations
        // keep the newest 1,000, and the first one is dropped.
        val keepIds = locations.takeLast(MAX_OFFLINE_LOCATIONS).map { it.id }.toSet()
        return items
            .filterNot { it.type == TYPE_LOCATION && it.id !in keepIds }
            .sortedBy { it.createdAt }
    }
}
