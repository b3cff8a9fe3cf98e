/*
 * Exercises LocationService and OfflineSyncJobService directly, without an activity. Before each
 * test a tracking session is saved, ApiClient is initialized, and location permissions are
 * granted. The sync, heartbeat and location routes are also set to succeed. The service is started
 * with the token as an intent extra, and a GPS fix is injected through the shadow LocationManager.
 * Outcomes are read from requests, session preferences, the offline queue, local notifications and
 * the JobScheduler's pending jobs.
 */
package com.dorlaria.driver

import android.Manifest
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.PersistableBundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 10 and 11: LocationService and the offline sync job. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val api = FakeApi()

    @Before
    fun signedIn() {
        savedSession(api, tracking = true)
        ApiClient.initialize(app, true)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        api.sync()
        // Answering online keeps the service tracking; anExpiredSessionEndsTracking replaces this
        // reply with a 401.
        api.reply("driver/heartbeat", """{"success":true,"status":"online"}""")
        api.reply("driver/location", """{"success":true}""")
    }

    @After
    fun stop() = api.server.shutdown()

    /**
     * create() then startCommand with flags 0 and start id 1, passing the token extra that the
     * online switch also passes.
     */
    private fun startService() = Robolectric.buildService(LocationService::class.java, Intent().putExtra("token", "tok"))
        .create().startCommand(0, 1).get()

    private fun giveFix() {
        // A fresh fix with 8 m accuracy, timed now.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5611
            longitude = -46.6559
            accuracy = 8f
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    @Test
    fun aFixReachesTheServerAfterAHeartbeatThatSyncsAndPolls() {
        startService()
        waitUntil { api.routes().contains("driver/settlements/history") }
        // The heartbeat is expected first, followed by a sync that reaches
        // driver/settlements/history, all before any fix.
        assertEquals("driver/heartbeat", api.routes().first())
        giveFix()
        // The status line changes only after the upload is answered, so the request is already
        // recorded.
        waitUntil { session().getString("last_location_status", "")!!.startsWith("Localização enviada") }
        val upload = api.requests.first { it.requestUrl?.queryParameter("route") == "driver/location" }
        assertEquals("Bearer tok", upload.getHeader("Authorization"))
        assertTrue(upload.body.readUtf8().contains("\"latitude\":-23.5611"))
        assertTrue(session().getLong("last_location_at", 0L) > 0L)
    }

    @Test
    fun withNoNetworkTheFixIsQueuedOnTheDevice() {
        // Called after FakeApi's init, so the service starts with no internet.
        network(up = false)
        startService()
        giveFix()
        waitUntil { OfflineActionStore.locationCount(app) == 1 }
        // The fix is kept in the offline queue and the status says so, with no request made.
        assertEquals("Modo offline • posição preservada no aparelho", session().getString("last_location_status", null))
        assertEquals(-23.5611, OfflineActionStore.list(app).single().latitude!!, 0.0)
        assertEquals(0, api.requests.size)
    }

    @Test
    fun anExpiredSessionEndsTracking() {
        api.reply("driver/heartbeat", """{"success":false,"error":"Sessão inválida."}""", 401)
        startService()
        // A 401 heartbeat is expected to turn tracking off and store the expired-session message.
        waitUntil { !session().getBoolean("tracking_enabled", true) }
        assertEquals("Sessão expirada. Entre novamente.", session().getString("last_location_status", null))
    }

    @Test
    fun theJobSendsTheQueuedActionAndIsNotRescheduledOnceTheQueueIsEmpty() {
        // Enqueueing alone is expected to schedule the one-off sync job.
        OfflineActionStore.enqueue(app, OfflineAction(type = OfflineActionStore.TYPE_DELIVERY_ACTION, deliveryId = 101, orderId = 5101, deliveryAction = "finish"))
        val scheduler = app.getSystemService(JobScheduler::class.java)
        assertEquals(OfflineSyncScheduler.ONE_OFF_JOB_ID, scheduler.allPendingJobs.single().id)
        // Cleared so the final check sees only jobs scheduled by the run below.
        scheduler.cancelAll()
        api.reply("driver/deliveries/101/finish", """{"success":true,"delivery_id":101,"status":"delivered"}""")

        val job = Robolectric.buildService(OfflineSyncJobService::class.java).create().get()
        // Built by hand with the one-off job id, because the job is run directly rather than by
        // the scheduler.
        val params = JobParameters(null, null, OfflineSyncScheduler.ONE_OFF_JOB_ID, PersistableBundle(), Bundle(),
            null, 0, false, false, false, null, null, null)
        // true means the job keeps working in the background and reports its end through
        // jobFinished.
        assertTrue(job.onStartJob(params))
        waitUntil { shadowOf(job).isJobFinished }
        assertEquals(0, OfflineActionStore.count(app))
        assertTrue(api.routes().contains("driver/deliveries/101/finish"))
        assertTrue(AppNotificationStore.list(app).any { it.title == "Ação sincronizada" })
        // With the queue empty, the one-off job is not scheduled again.
        assertFalse(scheduler.allPendingJobs.any { it.id == OfflineSyncScheduler.ONE_OFF_JOB_ID })
    }
}
