/*
 * Carries one settlement-history reply: a success flag, then either closed settlements or error
 * text.
 */
package com.dorlaria.driver

data class SettlementHistoryResp(
    val success: Boolean,
    val history: List<ClosedSettlement>? = null,
    val error: String? = null,
)
