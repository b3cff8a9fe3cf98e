/*
 * Fetches deliveries, the open settlement and 30 closed settlements, builds a fresh CachedAppData
 * from them, and passes the old and new snapshots to DeliveryEventDetector before caching the new
 * one.
 */
package com.dorlaria.driver

import android.content.Context

object BackgroundEventSync {
    /**
     * Returns false on any unsuccessful response or thrown error, and then skips both detection
     * and saving.
     */
    suspend fun poll(context: Context, authorization: String): Boolean {
        val previous = OfflineCache.load(context)
        return try {
            val api = ApiClient.api
            val dashboard = api.deliveries(authorization = authorization)
            val settlement = api.openSettlement(authorization = authorization)
            val history = api.settlementHistory(limit = 30, authorization = authorization)

            if (!dashboard.success || !settlement.success || !history.success) return false

            // A missing open settlement counts as zero. For example, a count of 3 with no
            // completed list keeps the first 3 cached finalized deliveries.
            val openCount = settlement.settlement?.deliveriesCount ?: 0
            // Without a completed list from the server, reuse the cached finalized
            // deliveries, limited to the open settlement's count.
            val finalized = dashboard.completed
                ?: if (openCount <= 0) emptyList()
                else previous?.finalized.orEmpty().take(openCount)

            val current = CachedAppData(
                driver = previous?.driver,
                active = dashboard.active.orEmpty(),
                queued = dashboard.queued.orEmpty(),
                finalized = finalized,
                openSettlement = settlement.settlement,
                settlementHistory = history.history.orEmpty(),
                cachedAt = System.currentTimeMillis(),
            )

            // Detection runs before saving, so if it throws, the save is skipped and the next poll
            // compares against the same previous snapshot.
            DeliveryEventDetector.process(context, previous, current)
            OfflineCache.save(context, current)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
