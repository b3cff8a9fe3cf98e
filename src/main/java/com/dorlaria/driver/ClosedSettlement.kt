/*
 * Describes one closed settlement read through Gson's snake_case names. Period bounds and closing
 * time stay as unparsed strings, and the gross, cash, pix and card totals are separate Doubles.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class ClosedSettlement(
    val id: Long,
    @SerializedName("period_start") val periodStart: String? = null,
    @SerializedName("period_end") val periodEnd: String? = null,
    @SerializedName("deliveries_count") val deliveriesCount: Int = 0,
    @SerializedName("gross_total") val grossTotal: Double = 0.0,
    @SerializedName("cash_total") val cashTotal: Double = 0.0,
    @SerializedName("pix_total") val pixTotal: Double = 0.0,
    @SerializedName("card_total") val cardTotal: Double = 0.0,
    @SerializedName("closed_at") val closedAt: String? = null,
    val status: String? = null,
    val notes: String? = null,
)
