/*
 * Pairs an order id with a claim code, serialized by Gson under snake_case keys.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class ClaimDeliveryReq(
    @SerializedName("order_id") val orderId: Long,
    @SerializedName("claim_code") val claimCode: String,
)
