/*
 * Records one action kept for later sending. The id defaults to a random UUID and createdAt to the
 * moment of creation; nullable fields stay null when the action does not carry them.
 */
package com.dorlaria.driver

import java.util.UUID

internal data class OfflineAction(
    val id: String = UUID.randomUUID().toString(),
    val type: String,
    val deliveryId: Long? = null,
    val orderId: Long? = null,
    val deliveryAction: String? = null,
    val online: Boolean? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Float? = null,
    val speed: Float? = null,
    val heading: Float? = null,
    val battery: Int? = null,
    val capturedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
