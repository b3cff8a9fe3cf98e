/*
 * Checks home, polling, offline mode and the online switch of MainActivity, each test starting
 * from a saved session with token "tok". Server replies and the network state are set before
 * launch. waitUntil then idles the main looper until the expected text or stored value appears.
 * The online switch is followed through three outcomes: a status call plus a started
 * LocationService, a queued driver-status action when offline, and a return to online on start
 * when the session was tracking.
 */
package com.dorlaria.driver

import android.Manifest
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 4: home, polling, offline mode and the online switch. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val api = FakeApi()

    @After
    fun stop() = api.server.shutdown()

    /**
     * Grants location and notification permissions so the online switch can start tracking without
     * a prompt.
     */
    private fun grantTracking() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * Each call takes the next started-service intent from the shadow application, or null when
     * none is left.
     */
    private fun startedService(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

    @Test
    fun homeShowsTheSyncAndAChangeOnTheNextSyncPostsANotification() {
        savedSession(api)
        // A GPS status is stored before launch to check that home copies it into its GPS line.
        session().edit().putString("last_location_status", "Localização enviada às 10:00:00").apply()
        api.sync(driverName = "Carlos Souza", active = delivery(101, "Ana"), queued = delivery(102, "Bruno"))
        val activity = launch()
        waitUntil { screenText(activity).contains("Olá, Carlos Souza") }
        val home = screenText(activity)
        assertTrue(home, home.contains("Entregas ativas: 1 • Na fila: 1"))
        assertTrue(home, home.contains("GPS: Localização enviada às 10:00:00"))
        assertTrue(home, home.contains("Pendentes: 0 ações • 0 posições GPS"))
        // The first sync is expected to fill the offline cache with both deliveries, 1 active plus
        // 1 queued, without raising any notification.
        assertEquals(2, OfflineCache.load(app)?.let { it.active.size + it.queued.size })
        assertEquals(0, AppNotificationStore.unreadCount(app))

        // Adding delivery 103 to the queue makes the next poll differ from the cached data. That
        // difference should post exactly one "Nova entrega recebida" notification and show Avisos
        // (1).
        api.sync(driverName = "Carlos Souza", active = delivery(101, "Ana"), queued = delivery(102, "Bruno") + "," + delivery(103, "Clara"))
        click(activity, "Atualizar")
        waitUntil { screenText(activity).contains("Na fila: 2") }
        assertEquals("Nova entrega recebida", AppNotificationStore.list(app).single().title)
        assertTrue(screenText(activity).contains("Avisos (1)"))
    }

    @Test
    fun withNoNetworkHomeShowsTheCachedDataInOfflineMode() {
        savedSession(api)
        // The cache holds one queued delivery, which home must show as "Na fila: 1" with no
        // request reaching the server.
        OfflineCache.save(app, CachedAppData(driver = DriverInfo(1, "Carlos Cache"), queued = listOf(
            Delivery(101, 5101, deliveryStatus = "assigned", customerName = "Ana", paymentMethod = "pix", totalAmount = 10.0))))
        // Called after FakeApi's construction, whose init had marked the network as up.
        network(up = false)
        val activity = launch()
        waitUntil { screenText(activity).contains("Modo offline") }
        assertTrue(screenText(activity).contains("Na fila: 1"))
        assertTrue(screenText(activity).contains("Conexão: offline"))
        assertEquals(0, api.requests.size)
    }

    @Test
    fun goingOnlineStartsTrackingAndGoingOfflineStopsIt() {
        savedSession(api)
        api.sync()
        // The status reply is online here and is replaced with offline before the second tap.
        api.reply("driver/status", """{"success":true,"status":"online"}""")
        grantTracking()
        val activity = launch()
        click(activity, "Online para entregas")
        // Tracking is expected on, the LocationService intent carries the saved token, and the
        // first driver/status body holds "online":true.
        waitUntil { session().getBoolean("tracking_enabled", false) }
        val service = startedService()
        assertEquals(LocationService::class.java.name, service?.component?.className)
        assertEquals("tok", service?.getStringExtra("token"))
        assertTrue(String(api.requests.first { it.requestUrl?.queryParameter("route") == "driver/status" }.body.readByteArray()).contains("\"online\":true"))

        api.reply("driver/status", """{"success":true,"status":"offline"}""")
        click(activity, "Online para entregas")
        waitUntil { !session().getBoolean("tracking_enabled", true) }
        // Switching off is expected to stop the same service.
        assertEquals(LocationService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService?.component?.className)
    }

    @Test
    fun withNoNetworkTheChangeIsQueuedAndShownAsPending() {
        savedSession(api)
        network(up = false)
        // No network and no server, so the toggle cannot be sent.
        api.server.shutdown()
        grantTracking()
        val activity = launch()
        click(activity, "Online para entregas")
        waitUntil { OfflineActionStore.count(app) == 1 }
        val action = OfflineActionStore.list(app).single()
        assertEquals(OfflineActionStore.TYPE_DRIVER_STATUS, action.type)
        assertEquals(true, action.online)
        waitUntil { screenText(activity).contains("Pendentes: 1 ações") }
        // Back offline, then online again: each change is kept, so the last one sent is the final choice.
        click(activity, "Online para entregas")
        // Each toggle is kept as its own queued action, in the order true, false, true; unlike a
        // repeated delivery tap, none is merged.
        waitUntil { OfflineActionStore.count(app) == 2 }
        click(activity, "Online para entregas")
        waitUntil { OfflineActionStore.count(app) == 3 }
        assertEquals(listOf(true, false, true), OfflineActionStore.list(app).map { it.online })
    }

    @Test
    fun aSavedSessionThatWasTrackingGoesBackOnlineOnStart() {
        // tracking = true saves a session that was online when it ended.
        savedSession(api, tracking = true)
        api.sync()
        api.reply("driver/status", """{"success":true,"status":"online"}""")
        grantTracking()
        launch()
        // On start the app is expected to send driver/status by itself, start the service, keep
        // tracking on and queue nothing.
        waitUntil { api.routes().contains("driver/status") }
        waitUntil { startedService() != null }
        assertTrue(session().getBoolean("tracking_enabled", false))
        assertFalse(OfflineActionStore.count(app) > 0)
    }
}
