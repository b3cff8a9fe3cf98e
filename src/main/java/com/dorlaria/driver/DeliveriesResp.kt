/*
 * Holds a deliveries response: active, queued and completed lists, plus counts or an error.
 */
package com.dorlaria.driver

data class DeliveriesResp(
  val success: Boolean,
  val active: List<Delivery>? = null,
  val queued: List<Delivery>? = null,
  val completed: List<Delivery>? = null,
  val counts: DeliveryCounts? = null,
  val error: String? = null
)
