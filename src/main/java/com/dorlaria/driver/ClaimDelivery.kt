/*
 * Claims an order with its claim code. On acceptance it confirms, runs the callback, sets
 * deliveryTab to 0 and navigates to deliveries.
 */
package com.dorlaria.driver

internal suspend fun MainActivity.claimDelivery(
    authorization: String,
    orderId: Long,
    claimCode: String,
    onSuccess: () -> Unit,
) {
    // Thrown exceptions go to the shared failure handler, and a rejected claim shows the server's
    // message.
    runCatching {
        ApiClient.api.claimDelivery(
            authorization = authorization,
            body = ClaimDeliveryReq(orderId, claimCode),
        )
    }.onSuccess { response ->
        if (response.success) {
            toast("Entrega adicionada com sucesso.")
            onSuccess()
            deliveryTab = 0
            navigate(MainActivity.Screen.DELIVERIES, true)
        } else {
            toast(response.error ?: "Número do pedido ou senha inválidos.")
        }
    }.onFailure { error ->
        handleAuthenticatedFailure(error, "Não foi possível adicionar a entrega.")
    }
}
