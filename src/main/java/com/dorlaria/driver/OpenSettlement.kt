package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

/**
 * The settlement still open for the driver; same keys as ClosedSettlement, without the closing
 * fields.
 */
data class OpenSettlement(
    val id: Long? = null,
    @SerializedName("period_start") val periodStart: String? = null,
    @SerializedName("period_end") val periodEnd: String? = null,
    @SerializedName("deliveries_count") val deliveriesCount: Int = 0,
    @SerializedName("gross_total") val grossTotal: Double = 0.0,
    @SerializedName("cash_total") val cashTotal: Double = 0.0,
    @SerializedName("pix_total") val pixTotal: Double = 0.0,
    @SerializedName("card_total") val cardTotal: Double = 0.0,
)
