/*
 * Tests the rules under the screens directly, without an activity: ApiConfig.normalize, queue
 * deduplication, the order and stop rules of OfflineActionStore.sync, and DeliveryEventDetector.
 * normalize returns a Result whose failure message is the text the setup screen shows. The sync
 * test uses a FakeApi subclass and enqueues four actions with rising createdAt, so the asserted
 * request order follows the queue. The detector test compares the same pair of CachedAppData
 * snapshots twice to show each change is reported only once.
 */
package com.dorlaria.driver

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs: address normalization, the offline queue and the event detector. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun apiAddressIsNormalizedToAnHttpsBaseEndingInSlash() {
        assertEquals("https://loja.test/app/", ApiConfig.normalize(" loja.test/app/api.php?route=x ").getOrThrow())
        assertEquals("https://loja.test/", ApiConfig.normalize("https://loja.test").getOrThrow())
        // A blank address and a plain http address each fail with their own message.
        assertEquals("Informe o endereço da API.", ApiConfig.normalize("  ").exceptionOrNull()?.message)
        assertEquals("Use um endereço HTTPS válido.", ApiConfig.normalize("http://loja.test/").exceptionOrNull()?.message)
    }

    @Test
    fun aRepeatedTapIsQueuedOnceButEveryGpsFixIsKept() {
        // Two identical start actions on delivery 1 count as one queued action.
        repeat(2) { OfflineActionStore.enqueue(app, OfflineAction(type = OfflineActionStore.TYPE_DELIVERY_ACTION, deliveryId = 1, deliveryAction = "start")) }
        // The two fixes differ in capture time, 1000 and 1001, and both are kept. The counts show
        // that actions and GPS positions are tallied apart.
        repeat(2) { OfflineActionStore.enqueueLocation(app, -23.5, -46.6, null, null, null, null, 1000L + it) }
        assertEquals(1, OfflineActionStore.count(app))
        assertEquals(2, OfflineActionStore.locationCount(app))
    }

    @Test
    fun syncSendsInOrderDropsARefusedActionAndStopsAtAServerError() {
        val api = object : FakeApi() {
            // A GPS fix comes in while the sync waits on the server.
            override fun dispatch(request: RecordedRequest): MockResponse {
                // requests is empty only while the first request is handled, so exactly one extra
                // fix, captured at 5678, joins the queue mid-sync.
                if (requests.isEmpty()) OfflineActionStore.enqueueLocation(app, -23.6, -46.7, null, null, null, null, 5678L)
                return super.dispatch(request)
            }
        }
        ApiConfig.save(app, api.url)
        ApiClient.initialize(app, true)
        api.reply("driver/location", """{"success":true}""")
        // The 422 is a refusal: the start on delivery 1 is dropped and counted as failed. The 500
        // on delivery 2 stops the run, so the status action is never sent.
        api.reply("driver/deliveries/1/start", """{"success":false,"error":"Coordenadas inválidas."}""", 422)
        api.reply("driver/deliveries/2/start", """{"success":false,"error":"Erro."}""", 500)
        OfflineActionStore.enqueue(app, OfflineAction(id = "gps", type = OfflineActionStore.TYPE_LOCATION, latitude = -23.5, longitude = -46.6, capturedAt = 1234L, createdAt = 1))
        OfflineActionStore.enqueue(app, OfflineAction(type = OfflineActionStore.TYPE_DELIVERY_ACTION, deliveryId = 1, deliveryAction = "start", createdAt = 2))
        OfflineActionStore.enqueue(app, OfflineAction(type = OfflineActionStore.TYPE_DELIVERY_ACTION, deliveryId = 2, deliveryAction = "start", createdAt = 3))
        OfflineActionStore.enqueue(app, OfflineAction(type = OfflineActionStore.TYPE_DRIVER_STATUS, online = true, createdAt = 4))

        val result = runBlocking { OfflineActionStore.sync(app, "Bearer tok") }

        // One sent (the GPS fix), one refused (delivery 1), three left: delivery 2, the status
        // action and the fix added during the sync.
        assertEquals(OfflineSyncResult(synced = 1, failed = 1, remaining = 3), result)
        assertEquals(listOf("driver/location", "driver/deliveries/1/start", "driver/deliveries/2/start"), api.routes())
        val location = api.requests.first().body.readUtf8()
        // The fix is sent with its own capture time, and with its action id as client_event_id.
        assertTrue(location, location.contains("\"captured_at\":1234") && location.contains("\"client_event_id\":\"gps\""))
        // deliveryId, else capturedAt, gives one key per entry: 2 for the delivery action, null
        // for the status action, 5678 for the late fix.
        assertEquals(listOf(2L, null, 5678L), OfflineActionStore.list(app).map { it.deliveryId ?: it.capturedAt })
        // The refusal raises a single local notification.
        assertEquals("Ação offline não sincronizada", AppNotificationStore.list(app).single().title)
        api.server.shutdown()
    }

    @Test
    fun detectorPostsEachChangeOnceAndTellsACancellationFromAFinish() {
        // Order ids are id + 5000, so delivery 4 is order #5004.
        fun delivery(id: Long, route: Int = 1, address: String = "Rua A") =
            Delivery(id, id + 5000, route, "assigned", "Cliente $id", address = address, paymentMethod = "pix", totalAmount = 10.0)
        // Against the old queue, delivery 1 changes route, 2 changes address, 3 moves to finalized
        // and 4 vanishes, and a closed settlement appears.
        val old = CachedAppData(queued = listOf(delivery(1), delivery(2), delivery(3), delivery(4)))
        val new = CachedAppData(
            queued = listOf(delivery(1, route = 2), delivery(2, address = "Rua B")),
            finalized = listOf(delivery(3)),
            settlementHistory = listOf(ClosedSettlement(11, deliveriesCount = 9)),
        )
        // Running twice still yields four notifications, one per type. Delivery 3 finishing raises
        // none, while the missing delivery 4 is reported as cancelled.
        repeat(2) { DeliveryEventDetector.process(app, old, new) }
        val types = AppNotificationStore.list(app).map { it.type }.sorted()
        assertEquals(listOf("address_changed", "delivery_cancelled", "route_changed", "settlement_closed"), types)
        assertTrue(AppNotificationStore.list(app).single { it.type == "delivery_cancelled" }.message.contains("#5004"))
    }
}
