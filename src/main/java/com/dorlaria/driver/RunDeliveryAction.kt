/*
 * Sends a delivery action by building the request path from the delivery id and the action name.
 * On success it switches the deliveries tab, shows a toast and refreshes the deliveries screen. A
 * rejected payload shows the backend's error or a fallback message. A thrown failure is either
 * queued or passed to the authenticated failure handler.
 */
package com.dorlaria.driver

internal suspend fun MainActivity.runDeliveryAction(
    deliveryId: Long,
    action: String,
    authorization: String,
    selectedDelivery: Delivery,
) {
    runCatching {
        ApiClient.api.deliveryAction("driver/deliveries/$deliveryId/$action", authorization)
    }.onSuccess { payload ->
        if (payload.success) {
            // Only "start" is handled separately; any other action is treated as finishing the
            // delivery, which records it as finalized and adds a payment-confirmed notification.
            if (action == "start") {
                deliveryTab = 0
                toast("Entrega iniciada e movida para Entrega atual.")
            } else {
                rememberFinalizedDelivery(selectedDelivery)
                AppNotificationStore.add(
                    this,
                    AppNotification(
                        id = "payment_confirmed_${selectedDelivery.deliveryId}",
                        type = "payment_confirmed",
                        title = "Pagamento confirmado",
                        message = "A conclusão e o pagamento do pedido #${selectedDelivery.orderId} foram registrados.",
                        orderId = selectedDelivery.orderId,
                    )
                )
                deliveryTab = 2
                toast("Entrega concluída e movida para Finalizadas.")
            }
            refreshForScreen(MainActivity.Screen.DELIVERIES)
        } else {
            toast(payload.error ?: "Não foi possível atualizar a entrega.")
        }
    }.onFailure {
        // Recoverable network failures queue the action together with the delivery instead of
        // reporting an error.
        if (isRecoverableNetworkFailure(it)) {
            queueDeliveryAction(selectedDelivery, action)
        } else {
            handleAuthenticatedFailure(it, "Erro ao atualizar a entrega.")
        }
    }
}
