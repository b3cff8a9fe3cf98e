/*
 * Compares two successive snapshots of cached app data and turns each difference into an in-app
 * notification. Deliveries from the active and queued lists are merged and matched by delivery id.
 * Several kinds of change each add a notification: new ids, address or coordinate changes, route
 * order changes, new notes or store messages, and payment confirmations. Ids missing from the new
 * snapshot but not finalized are reported as removed, and newly seen settlement ids produce a
 * closing notice. Most notification ids embed the changed value, so a different value yields a
 * different id.
 */
package com.dorlaria.driver

import android.content.Context

object DeliveryEventDetector {
    fun process(context: Context, old: CachedAppData?, new: CachedAppData) {
        // With no previous snapshot nothing can be compared, so the first snapshot raises no
        // notifications.
        if (old == null) return
        // Merging into one map means a move between active and queued is never reported; if an id
        // is in both lists, the queued entry wins because associateBy keeps the last one.
        val oldAll = (old.active + old.queued).associateBy { it.deliveryId }
        val newAll = (new.active + new.queued).associateBy { it.deliveryId }
        // Finalized ids let the removal loop below tell finished deliveries apart from removed or
        // cancelled ones.
        val finalized = new.finalized.map { it.deliveryId }.toSet()

        for (delivery in newAll.values) {
            val previous = oldAll[delivery.deliveryId]
            if (previous == null) {
                AppNotificationStore.add(context, AppNotification("new_delivery_${delivery.deliveryId}", "new_delivery", "Nova entrega recebida", "Pedido #${delivery.orderId} para ${delivery.customerName} foi adicionado à sua fila.", orderId = delivery.orderId, priority = "high"))
                continue
            }

            // The registered address is preferred whenever it is non-null, even if blank; address
            // is only the fallback.
            val oldAddress = listOfNotNull(previous.registeredAddress, previous.address).firstOrNull().orEmpty().trim()
            val newAddress = listOfNotNull(delivery.registeredAddress, delivery.address).firstOrNull().orEmpty().trim()
            // Both the delivery coordinates and the sent coordinates count, so a change in either
            // pair alone is enough to notify.
            val coordinatesChanged = previous.latitude != delivery.latitude || previous.longitude != delivery.longitude || previous.sentLatitude != delivery.sentLatitude || previous.sentLongitude != delivery.sentLongitude
            if (oldAddress != newAddress || coordinatesChanged) {
                AppNotificationStore.add(context, AppNotification("address_${delivery.deliveryId}_${newAddress.hashCode()}_${delivery.latitude}_${delivery.longitude}", "address_changed", "Endereço da entrega alterado", "Confira o novo destino do pedido #${delivery.orderId} antes de iniciar a rota.", orderId = delivery.orderId, priority = "high"))
            }

            // The position shown is clamped to at least 1, so a routeOrder of 0 reads as position
            // 1.
            if (previous.routeOrder != delivery.routeOrder) {
                AppNotificationStore.add(context, AppNotification("route_${delivery.deliveryId}_${delivery.routeOrder}", "route_changed", "Ordem da rota atualizada", "O pedido #${delivery.orderId} agora está na posição ${delivery.routeOrder.coerceAtLeast(1)} da fila.", orderId = delivery.orderId))
            }

            val oldNotes = previous.notes.orEmpty().trim()
            val newNotes = delivery.notes.orEmpty().trim()
            // Clearing a note is silent; only a non-blank value that differs after trimming is
            // announced, and the same rule applies to store messages below.
            if (newNotes.isNotBlank() && newNotes != oldNotes) {
                AppNotificationStore.add(context, AppNotification("store_note_${delivery.deliveryId}_${newNotes.hashCode()}", "store_message", "Observação da loja atualizada", "Pedido #${delivery.orderId}: $newNotes", orderId = delivery.orderId, priority = "high"))
            }

            val oldMessage = previous.storeMessage.orEmpty().trim()
            val newMessage = delivery.storeMessage.orEmpty().trim()
            if (newMessage.isNotBlank() && newMessage != oldMessage) {
                AppNotificationStore.add(context, AppNotification("store_message_${delivery.deliveryId}_${newMessage.hashCode()}", "store_message", "Mensagem da loja", newMessage, orderId = delivery.orderId, priority = "high"))
            }

            val oldPayment = previous.paymentStatus.orEmpty().lowercase()
            val newPayment = delivery.paymentStatus.orEmpty().lowercase()
            // The comparison is case-insensitive; going from paid to approved notifies again
            // because the status is part of the id.
            if (newPayment in setOf("paid", "confirmed", "approved") && newPayment != oldPayment) {
                AppNotificationStore.add(context, AppNotification("payment_${delivery.deliveryId}_$newPayment", "payment_confirmed", "Pagamento confirmado", "O pagamento do pedido #${delivery.orderId} foi confirmado.", orderId = delivery.orderId))
            }
        }

        for (previous in oldAll.values) {
            if (!newAll.containsKey(previous.deliveryId) && !finalized.contains(previous.deliveryId)) {
                // The id carries the current minute (125000 ms gives 2), so the same removal seen
                // in a later minute gets a new id.
                AppNotificationStore.add(context, AppNotification("cancel_${previous.deliveryId}_${System.currentTimeMillis() / 60000}", "delivery_cancelled", "Entrega removida ou cancelada", "O pedido #${previous.orderId} não está mais na sua rota. Atualize antes de seguir para o destino.", orderId = previous.orderId, priority = "high"))
            }
        }

        // Only settlement ids absent from the previous history count as newly closed.
        val oldSettlementIds = old.settlementHistory.map { it.id }.toSet()
        new.settlementHistory.filterNot { oldSettlementIds.contains(it.id) }.forEach { settlement ->
            AppNotificationStore.add(context, AppNotification("settlement_closed_${settlement.id}", "settlement_closed", "Prestação de contas fechada", "Fechamento #${settlement.id} com ${settlement.deliveriesCount} entrega(s) foi registrado.", priority = "high"))
        }
    }
}
