/*
 * Counts from one sync pass; remaining above zero makes the one-off job reschedule itself.
 */
package com.dorlaria.driver

internal data class OfflineSyncResult(
    val synced: Int = 0,
    val failed: Int = 0,
    val remaining: Int = 0
)
