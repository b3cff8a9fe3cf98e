/*
 * Drives the deliveries, claim, settlement and notifications screens of MainActivity through
 * Robolectric. A FakeApi answers each route with JSON set by the test. Each test primes the sync
 * replies with api.sync, restores a saved session, launches the activity and waits for the first
 * sync before tapping, because screen text changes only after background calls post back to the
 * main looper. Replies are swapped mid-test, before a tap, so the refresh that follows the action
 * returns the moved delivery. Toasts, the local notification store and the offline action queue
 * are checked alongside the screen text.
 */
package com.dorlaria.driver

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 5 to 8: deliveries, claiming a delivery, settlement and notifications. */
@RunWith(RobolectricTestRunner::class)
class DeliveriesTest {
    /**
     * A fresh server per test instance; its init also marks the network as up.
     */
    private val api = FakeApi()

    /**
     * Shutting the server down after each test frees its port.
     */
    @After
    fun stop() = api.server.shutdown()

    /**
     * Switches to the deliveries tab only after the history request has been seen, so the startup
     * sync has reached the server before the tab is chosen.
     */
    private fun openDeliveries(): MainActivity {
        savedSession(api)
        val activity = launch()
        waitUntil { api.routes().contains("driver/settlements/history") }
        click(activity, "Entregas")
        return activity
    }

    @Test
    fun aQueuedDeliveryIsStartedThenFinishedAndKeptInFinalized() {
        // delivery(101, ...) yields order 5101, address "Rua 101" and notes "Interfone 101", which
        // the card assertions below look for.
        api.sync(queued = delivery(101, "Ana Lima"))
        api.reply("driver/deliveries/101/start", """{"success":true,"delivery_id":101,"status":"in_route"}""")
        val activity = openDeliveries()
        waitUntil { screenText(activity).contains("Fila (1)") }
        click(activity, "Fila (1)")
        val card = screenText(activity)
        assertTrue(card, card.contains("Pedido #5101 • Ana Lima"))
        assertTrue(card, card.contains("Endereço: Rua 101"))
        assertTrue(card, card.contains("Observações: Interfone 101"))

        // Swapped before the tap so the refresh after starting returns 101 as active with status
        // in_route.
        api.sync(active = delivery(101, "Ana Lima", "in_route"))
        click(activity, "Iniciar")
        waitUntil { screenText(activity).contains("Entrega atual (1)") }
        assertEquals("Entrega iniciada e movida para Entrega atual.", ShadowToast.getTextOfLatestToast())

        // An open settlement and a finish reply are set before Concluir. The test then expects the
        // delivery under Finalizadas and a local notification whose id is payment_confirmed_
        // followed by the delivery id.
        api.sync(open = """{"id":12,"deliveries_count":1,"gross_total":50.0,"pix_total":50.0}""")
        api.reply("driver/deliveries/101/finish", """{"success":true,"delivery_id":101,"status":"delivered"}""")
        click(activity, "Concluir")
        // Both counts are awaited together so the check cannot pass on a half-updated screen.
        waitUntil { screenText(activity).contains("Finalizadas (1)") && screenText(activity).contains("Entrega atual (0)") }
        assertTrue(screenText(activity).contains("Pedido #5101 • Ana Lima"))
        assertTrue(AppNotificationStore.list(app).any { it.id == "payment_confirmed_101" })
    }

    @Test
    fun anActionThatCannotReachTheServerIsQueued() {
        api.sync(queued = delivery(101, "Ana Lima"))
        val activity = openDeliveries()
        waitUntil { screenText(activity).contains("Fila (1)") }
        click(activity, "Fila (1)")
        // Stopping the server after the card is shown makes the start call fail. The test expects
        // it saved as one offline action that keeps both ids: 101 and its order 5101.
        api.server.shutdown()
        click(activity, "Iniciar")
        waitUntil { OfflineActionStore.count(app) == 1 }
        val action = OfflineActionStore.list(app).single()
        assertEquals(listOf(101L, 5101L), listOf(action.deliveryId, action.orderId))
        assertEquals("start", action.deliveryAction)
    }

    @Test
    fun aDeliveryIsClaimedByOrderNumberAndCodeAndBlankFieldsAreRefused() {
        // With the defaults the queue is empty, so the claimed delivery is the only one that
        // appears.
        api.sync()
        api.reply("driver/deliveries/claim", """{"success":true,"delivery_id":103,"order_id":5003}""")
        val activity = openDeliveries()
        click(activity, "Adicionar entrega")
        fill(activity, "Número do pedido", "5003")
        // With the code still blank the tap is refused by a toast and no claim request is made.
        click(activity, "Adicionar")
        assertEquals("Informe o número do pedido e a senha.", ShadowToast.getTextOfLatestToast())
        assertTrue(api.routes().none { it == "driver/deliveries/claim" })

        // The queue reply is swapped before the second tap so the refresh after a successful claim
        // lists delivery 103.
        api.sync(queued = delivery(103, "Clara"))
        // The spaces around the code test trimming: the body asserted below carries "1957", and
        // the order number as a JSON number.
        fill(activity, "Senha da entrega", " 1957 ")
        click(activity, "Adicionar")
        // A claimed delivery is expected in the queue, not as the current delivery.
        waitUntil { screenText(activity).contains("Entrega atual (0)") && screenText(activity).contains("Fila (1)") }
        assertEquals("Entrega adicionada com sucesso.", ShadowToast.getTextOfLatestToast())
        val claim = api.requests.first { it.requestUrl?.queryParameter("route") == "driver/deliveries/claim" }
        assertEquals("""{"order_id":5003,"claim_code":"1957"}""", claim.body.readUtf8())
    }

    @Test
    fun settlementShowsTheOpenPeriodAndTheHistory() {
        // The open period has no end, so the screen is expected to show it running "a agora"; the
        // closed one shows its start and its end.
        api.sync(
            open = """{"id":12,"period_start":"2026-12-18 08:00","deliveries_count":3,"gross_total":150.0,"cash_total":40.0,"pix_total":60.0,"card_total":50.0}""",
            history = """{"id":11,"period_start":"2026-12-17 08:00","period_end":"2026-12-17 23:00","deliveries_count":9,"gross_total":512.4}""",
        )
        savedSession(api)
        val activity = launch()
        waitUntil { api.routes().contains("driver/settlements/history") }
        click(activity, "Acerto")
        waitUntil { screenText(activity).contains("Entregas: 3") }
        // Currency text may carry a non-breaking space after R$, so it is turned into a plain
        // space before matching.
        val text = screenText(activity).replace('\u00a0', ' ')
        assertTrue(text, text.contains("Em aberto: 2026-12-18 08:00 a agora"))
        assertTrue(text, text.contains("Dinheiro: R$ 40,00 • Pix: R$ 60,00 • Cartão: R$ 50,00"))
        assertTrue(text, text.contains("Fechamento #11 • 2026-12-17 08:00 a 2026-12-17 23:00"))
    }

    @Test
    fun notificationsAreReadOneByOneOrAllAndCleared() {
        api.sync()
        // Two unread notifications are stored directly, with no system notification, before the
        // activity starts.
        AppNotificationStore.add(app, AppNotification("a", "new_delivery", "Nova entrega recebida", "Pedido #1"), showSystem = false)
        AppNotificationStore.add(app, AppNotification("b", "store_message", "Mensagem da loja", "Troco"), showSystem = false)
        savedSession(api)
        val activity = launch()
        // The tab label counts the unread ones, here 2.
        click(activity, "Avisos (2)")
        assertTrue(screenText(activity).contains("Notificações (2 não lidas)"))
        // Tapping one notification by part of its message marks only that one as read, leaving 1
        // unread.
        click(activity, "Troco", exact = false)
        assertEquals(1, AppNotificationStore.unreadCount(app))
        click(activity, "Marcar todas como lidas")
        assertEquals(0, AppNotificationStore.unreadCount(app))
        // Clearing empties the list, which then shows its empty-state text.
        click(activity, "Limpar")
        assertTrue(screenText(activity).contains("Nenhuma notificação."))
    }
}
