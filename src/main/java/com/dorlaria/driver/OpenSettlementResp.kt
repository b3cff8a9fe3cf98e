package com.dorlaria.driver

/**
 * settlement stays null when the driver has no open settlement.
 */
data class OpenSettlementResp(
    val success: Boolean,
    val settlement: OpenSettlement? = null,
    val error: String? = null,
)
