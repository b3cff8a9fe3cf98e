/*
 * Models one delivery read from JSON; each SerializedName maps a snake_case key to a property, and
 * alternate lists further keys accepted when parsing.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

/**
 * Six properties have no default and no nullable type: both ids, deliveryStatus, customerName,
 * paymentMethod and totalAmount; the rest are nullable or have defaults. latitude/longitude and
 * sentLatitude/sentLongitude are separate optional coordinate pairs. If a JSON object holds
 * several keys mapped to one property, Gson keeps the last one it reads; serializing writes only
 * the value name.
 */
data class Delivery(
  @SerializedName("delivery_id") val deliveryId: Long,
  @SerializedName("order_id") val orderId: Long,
  @SerializedName("route_order") val routeOrder: Int = 0,
  @SerializedName("delivery_status") val deliveryStatus: String,
  @SerializedName("customer_name") val customerName: String,
  val phone: String? = null,
  val address: String? = null,
  @SerializedName(value = "registered_address", alternate = ["customer_address", "address_registered"])
  val registeredAddress: String? = null,
  val latitude: Double? = null,
  val longitude: Double? = null,
  @SerializedName(value = "sent_latitude", alternate = ["customer_sent_latitude"])
  val sentLatitude: Double? = null,
  @SerializedName(value = "sent_longitude", alternate = ["customer_sent_longitude"])
  val sentLongitude: Double? = null,
  @SerializedName("delivery_location_source") val deliveryLocationSource: String? = null,
  @SerializedName("payment_method") val paymentMethod: String,
  @SerializedName("total_amount") val totalAmount: Double,
  @SerializedName("delivery_fee") val deliveryFee: Double = 0.0,
  @SerializedName("assigned_at") val assignedAt: String? = null,
  @SerializedName("started_at") val startedAt: String? = null,
  @SerializedName("finished_at") val finishedAt: String? = null,
  @SerializedName("settlement_status") val settlementStatus: String? = null,
  val notes: String? = null,
  @SerializedName(value = "store_message", alternate = ["message_from_store", "driver_message"])
  val storeMessage: String? = null,
  @SerializedName(value = "payment_status", alternate = ["sale_status"])
  val paymentStatus: String? = null
)
