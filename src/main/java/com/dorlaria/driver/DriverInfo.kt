/*
 * Gson-parsed driver profile plus last known position; SerializedName maps the snake_case JSON
 * keys, and every field but id and name may be null.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class DriverInfo(
  val id: Int,
  val name: String,
  val email: String? = null,
  val phone: String? = null,
  @SerializedName("vehicle_type") val vehicleType: String? = null,
  val plate: String? = null,
  val status: String? = null,
  @SerializedName("last_lat") val lastLat: Double? = null,
  @SerializedName("last_lng") val lastLng: Double? = null,
  @SerializedName("last_seen") val lastSeen: String? = null,
  /** Precisão do último ponto recebido. */
  val accuracy: Float? = null,
  val battery: Int? = null,
  @SerializedName("live_updated_at") val liveUpdatedAt: String? = null,
  /** Quantos pedidos estão em entrega; null quando ausente. */
  @SerializedName("active_deliveries") val activeDeliveries: Int? = null,
)
