/*
 * Runs the me, deliveries, open-settlement and settlement-history (limit 30) requests concurrently
 * and bundles their results into SyncData.
 */
package com.dorlaria.driver

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Inside coroutineScope, one failed request cancels the others and its exception reaches the
 * caller.
 */
internal suspend fun fetchSyncData(authorization: String): MainActivity.SyncData = coroutineScope {
    val meDeferred = async { ApiClient.api.me(authorization = authorization) }
    val deliveriesDeferred = async { ApiClient.api.deliveries(authorization = authorization) }
    val openDeferred = async { ApiClient.api.openSettlement(authorization = authorization) }
    val historyDeferred = async { ApiClient.api.settlementHistory(limit = 30, authorization = authorization) }
    MainActivity.SyncData(meDeferred.await(), deliveriesDeferred.await(), openDeferred.await(), historyDeferred.await())
}
