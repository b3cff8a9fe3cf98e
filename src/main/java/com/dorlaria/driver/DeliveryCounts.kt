/*
 * Holds the active and queued delivery counters, both zero by default.
 */
package com.dorlaria.driver

data class DeliveryCounts(
    val active: Int = 0,
    val queued: Int = 0
)
