/*
 * Carries one delivery action's outcome: a success flag, optional ids and status, or an error.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class DeliveryActionResp(
  val success: Boolean,
  @SerializedName("delivery_id") val deliveryId: Long? = null,
  @SerializedName("order_id") val orderId: Long? = null,
  val status: String? = null,
  val error: String? = null
)
