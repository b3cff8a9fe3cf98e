/*
 * Holds one snapshot of driver, delivery lists and settlements. The lists default to empty, and
 * cachedAt defaults to the construction time in milliseconds.
 */
package com.dorlaria.driver

data class CachedAppData(
    val driver: DriverInfo? = null,
    val active: List<Delivery> = emptyList(),
    val queued: List<Delivery> = emptyList(),
    val finalized: List<Delivery> = emptyList(),
    val openSettlement: OpenSettlement? = null,
    val settlementHistory: List<ClosedSettlement> = emptyList(),
    val cachedAt: Long = System.currentTimeMillis(),
)
