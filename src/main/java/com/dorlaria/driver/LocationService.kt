/*
 * Runs as a foreground Android service that keeps a driver session online and reports GPS
 * positions to the API while tracking is enabled in shared preferences. Fused-location updates and
 * one-off fixes all feed into sendLocation, which either uploads a position or queues it in
 * OfflineActionStore when the network is down or the server fails transiently. A coroutine loop
 * sends a heartbeat every 10 seconds, and each successful heartbeat also syncs queued offline
 * actions and polls background events. The status text in preferences and the notification text
 * change after nearly every outcome, and a 401 response turns tracking off and stops the service.
 */
package com.dorlaria.driver

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.IBinder
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LocationService : Service() {

    /**
     * SupervisorJob means one failed heartbeat or upload coroutine does not cancel the loop or the
     * other requests in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var fusedLocation: FusedLocationProviderClient
    /**
     * Bearer token for every API call; a null value makes sendHeartbeat and sendLocation return
     * without doing anything.
     */
    private var token: String? = null
    private var updatesStarted = false
    /**
     * Set only after the server accepts a location; the connection loop reads it to decide when to
     * resend a position.
     */
    private var lastUploadAt = 0L
    private var lastConnectionAt = 0L
    private var lastEventSyncAt = 0L
    private var lastOfflineLocationQueuedAt = 0L
    /**
     * Newest fix from any source; the connection loop resends it, or asks for a new fix while it
     * is still null.
     */
    private var lastKnownLocation: Location? = null

    /**
     * These flags stop a second upload or heartbeat from starting while one is still in flight.
     */
    private val locationUploadInProgress = AtomicBoolean(false)
    private val heartbeatInProgress = AtomicBoolean(false)
    private var connectionJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // A failed ApiClient initialization is swallowed here, so the service still enters the
        // foreground.
        runCatching { ApiClient.initialize(this) }
        // The channel has to exist before startForeground posts a notification on CHANNEL_ID.
        createChannel()
        startForeground(NOTIFICATION_ID, notification("Conectando ao Sabor Delivery…"))
        fusedLocation = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The token comes from the intent extra first, then from saved preferences, and only then
        // keeps the value from an earlier start.
        token = intent?.getStringExtra("token")
            ?: preferences.getString(PREF_TOKEN, null)
            ?: token
        val trackingEnabled = preferences.getBoolean(PREF_TRACKING_ENABLED, false)

        // With no token or with tracking turned off, the service stops at once, and
        // START_NOT_STICKY keeps the system from restarting it.
        if (token.isNullOrBlank() || !trackingEnabled) {
            saveLocationStatus("Rastreamento desligado")
            stopSelf()
            return START_NOT_STICKY
        }

        // One heartbeat and one fix are requested right away, because the loop's first heartbeat
        // comes only after a full CONNECTION_HEARTBEAT_MS delay.
        sendHeartbeat()
        startConnectionLoop()
        startLocationUpdates()
        requestImmediateLocation()
        return START_STICKY
    }

    /**
     * Either fine or coarse permission is enough to request locations.
     */
    private fun hasLocationPermission(): Boolean {
        val fine = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Runs on the main looper. From a batch it keeps the fix with the latest elapsedRealtimeNanos
     * among those with finite coordinates, and falls back to result.lastLocation when none are
     * finite.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.locations
                .filter { it.latitude.isFinite() && it.longitude.isFinite() }
                .maxByOrNull { it.elapsedRealtimeNanos }
                ?: result.lastLocation
                ?: return
            lastKnownLocation = location
            sendLocation(location, "atualização do GPS")
        }
    }

    private fun startLocationUpdates() {
        // A repeated onStartCommand must not register the same callback a second time.
        if (updatesStarted) return
        if (!hasLocationPermission()) {
            saveLocationStatus("Online, mas sem permissão de localização")
            updateNotification("Online • autorize a localização")
            return
        }
        // Asks for high-accuracy fixes about every 5 s, or every 3 s at the fastest, with no
        // minimum distance, so a driver who is standing still still reports.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            LOCATION_INTERVAL_MS
        ).apply {
            setMinUpdateIntervalMillis(FASTEST_INTERVAL_MS)
            setMinUpdateDistanceMeters(0f)
            setMaxUpdateDelayMillis(LOCATION_INTERVAL_MS)
            setWaitForAccurateLocation(false)
        }.build()
        try {
            fusedLocation.requestLocationUpdates(request, locationCallback, mainLooper)
            // The flag is set only after registration succeeds, so a SecurityException lets a
            // later start try again.
            updatesStarted = true
            saveLocationStatus("GPS ativo, aguardando posição")
            updateNotification("Online • aguardando posição do GPS…")
        } catch (_: SecurityException) {
            saveLocationStatus("Online, mas o GPS não pôde ser iniciado")
            updateNotification("Online • permissão de GPS necessária")
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestImmediateLocation() {
        if (!hasLocationPermission()) return
        val cancellation = CancellationTokenSource()
        try {
            fusedLocation.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                cancellation.token
            ).addOnSuccessListener { location ->
                if (location != null) {
                    lastKnownLocation = location
                    sendLocation(location, "posição inicial")
                } else {
                    requestLastKnownLocation()
                }
            }.addOnFailureListener {
                requestLastKnownLocation()
            }
        } catch (_: SecurityException) {
            saveLocationStatus("Não foi possível obter a posição atual")
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestLastKnownLocation() {
        if (!hasLocationPermission()) return
        try {
            fusedLocation.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null && isRecentEnough(location)) {
                        lastKnownLocation = location
                        sendLocation(location, "última posição disponível")
                    } else {
                        saveLocationStatus("Online, aguardando sinal de GPS")
                        updateNotification("Online • aguardando sinal de GPS…")
                    }
                }
                .addOnFailureListener {
                    saveLocationStatus("Online, aguardando sinal de GPS")
                }
        } catch (_: SecurityException) {
            saveLocationStatus("Online, mas sem acesso à localização")
        }
    }

    /**
     * The isActive check keeps repeated starts from launching more than one loop.
     */
    private fun startConnectionLoop() {
        if (connectionJob?.isActive == true) return
        connectionJob = scope.launch {
            while (isActive) {
                delay(CONNECTION_HEARTBEAT_MS)
                sendHeartbeat()
                val location = lastKnownLocation
                // Since the loop waits 10 s and the resend threshold is 5 s, every pass resends
                // the last fix unless an upload succeeded less than 5 s before.
                if (location != null && System.currentTimeMillis() - lastUploadAt >= FORCE_LOCATION_RESEND_MS) {
                    sendLocation(location, "confirmação periódica")
                } else if (location == null) {
                    requestImmediateLocation()
                }
            }
        }
    }

    /**
     * Accepts ages from 0 to five minutes. A fix taken 6 minutes ago gives 360000 > 300000 and is
     * rejected; a timestamp in the future gives a negative age and is also rejected.
     */
    private fun isRecentEnough(location: Location): Boolean {
        val age = System.currentTimeMillis() - location.time
        return age in 0..MAX_LOCATION_AGE_MS
    }

    /**
     * Checks the connection, then uses a successful heartbeat as the point at which to flush
     * queued offline actions and poll background events.
     */
    private fun sendHeartbeat() {
        val tk = token ?: return
        if (!NetworkState.isOnline(this)) {
            updateNotification("Modo offline • aguardando internet")
            return
        }
        // If a heartbeat is already in flight this call is dropped rather than queued.
        if (!heartbeatInProgress.compareAndSet(false, true)) return
        scope.launch {
            try {
                val response = ApiClient.api.heartbeat(authorization = "Bearer $tk")
                if (response.success) {
                    lastConnectionAt = System.currentTimeMillis()
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putLong(PREF_LAST_CONNECTION_AT, lastConnectionAt)
                        .apply()
                    val authorization = "Bearer $tk"
                    OfflineActionStore.sync(this@LocationService, authorization)
                    // Background events are polled at most once per BACKGROUND_EVENT_SYNC_MS
                    if (lastConnectionAt - lastEventSyncAt >= BACKGROUND_EVENT_SYNC_MS) {
                        if (BackgroundEventSync.poll(this@LocationService, authorization)) {
                            lastEventSyncAt = lastConnectionAt
                        }
                    }
                    val locationText = if (lastUploadAt > 0L) {
                        "Online • última posição ${formatTime()}"
                    } else {
                        "Online • aguardando GPS"
                    }
                    updateNotification(locationText)
                } else {
                    updateNotification(response.error ?: "Conexão recusada pela API")
                }
            } catch (error: HttpException) {
                // Only 401 ends the session; any other HTTP or network error leaves the loop
                // running so it can try again.
                if (error.code() == 401) {
                    invalidateSession("Sessão expirada. Entre novamente.")
                } else {
                    updateNotification("Sem conexão • tentando novamente")
                }
            } catch (_: Throwable) {
                updateNotification("Sem conexão • tentando novamente")
            } finally {
                heartbeatInProgress.set(false)
            }
        }
    }

    /**
     * Uploads one position. When there is no network it queues the fix instead, and a fix that
     * arrives while another upload is in flight is dropped, not queued.
     */
    private fun sendLocation(location: Location, reason: String) {
        val tk = token ?: return
        if (!location.latitude.isFinite() || !location.longitude.isFinite()) return
        // The battery level is sent only when it reads 0–100, so an out-of-range value is sent as
        // null.
        val battery = getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
        if (!NetworkState.isOnline(this)) {
            queueOfflineLocation(location, battery)
            saveLocationStatus("Modo offline • posição preservada no aparelho")
            updateNotification("Modo offline • GPS salvo para sincronizar")
            return
        }
        if (!locationUploadInProgress.compareAndSet(false, true)) return
        scope.launch {
            try {
                // Optional fields go as null when the fix lacks them or they are out of range:
                // negative speed, or a bearing outside 0–360. A capture time of 0 or less becomes
                // the current time.
                val response = ApiClient.api.location(
                    authorization = "Bearer $tk",
                    body = LocationReq(
                        latitude = location.latitude,
                        longitude = location.longitude,
                        accuracy = if (location.hasAccuracy()) location.accuracy else null,
                        speed = if (location.hasSpeed() && location.speed >= 0f) location.speed else null,
                        heading = if (location.hasBearing() && location.bearing in 0f..360f) {
                            location.bearing
                        } else {
                            null
                        },
                        battery = battery,
                        capturedAt = location.time.takeIf { it > 0L } ?: System.currentTimeMillis()
                    )
                )
                if (response.success) {
                    lastUploadAt = System.currentTimeMillis()
                    // An accepted upload also counts as a connection, so both timestamps match.
                    lastConnectionAt = lastUploadAt
                    val time = formatTime()
                    val accuracy = if (location.hasAccuracy()) {
                        " • precisão ${location.accuracy.toInt()} m"
                    } else {
                        ""
                    }
                    saveSuccessfulLocation(location, "Localização enviada às $time$accuracy • $reason")
                    updateNotification("Online • localização enviada às $time")
                } else {
                    val message = response.error ?: "A API recusou a localização"
                    saveLocationStatus("Falha no envio: $message")
                    updateNotification("Online, mas GPS falhou: $message")
                }
            } catch (error: HttpException) {
                when (error.code()) {
                    401 -> invalidateSession("Sessão expirada. Entre novamente.")
                    // Timeouts, rate limiting and server errors are treated as transient, so the
                    // fix is queued for later sync.
                    408, 429, 500, 502, 503, 504 -> {
                        queueOfflineLocation(location, battery)
                        saveLocationStatus("Conexão instável • posição salva para sincronizar")
                        updateNotification("Conexão instável • GPS salvo no aparelho")
                    }
                    // Rejected coordinates are not queued, because resending the same position
                    // would fail again.
                    422 -> {
                        saveLocationStatus("Coordenadas rejeitadas pela API")
                        updateNotification("Online, mas as coordenadas foram recusadas")
                    }
                    else -> {
                        updateNotification("A API recusou a atualização de GPS")
                    }
                }
            } catch (_: Throwable) {
                queueOfflineLocation(location, battery)
                saveLocationStatus("Sem conexão • posição salva para sincronizar")
                updateNotification("Modo offline • GPS salvo para sincronizar")
            } finally {
                locationUploadInProgress.set(false)
            }
        }
    }

    // Stores at most one offline position per OFFLINE_LOCATION_INTERVAL_MS
    private fun queueOfflineLocation(location: Location, battery: Int?) {
        val now = System.currentTimeMillis()
        // The first call always stores, because the timestamp starts at 0. After a fix is queued
        // at t=0, one at t=20 s is skipped and one at t=31 s is stored.
        if (now - lastOfflineLocationQueuedAt < OFFLINE_LOCATION_INTERVAL_MS) return
        lastOfflineLocationQueuedAt = now
        // The optional fields are filtered the same way as the upload body in sendLocation, so a
        // queued fix syncs with the same values.
        OfflineActionStore.enqueueLocation(
            context = this,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.takeIf { it.hasAccuracy() }?.accuracy,
            speed = location.takeIf { it.hasSpeed() && it.speed >= 0f }?.speed,
            heading = location.takeIf { it.hasBearing() && it.bearing in 0f..360f }?.bearing,
            battery = battery,
            capturedAt = location.time.takeIf { it > 0L } ?: now
        )
    }

    /**
     * Clears the tracking flag, so a later onStartCommand stops at once instead of reusing the
     * saved token.
     */
    private fun invalidateSession(message: String) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_TRACKING_ENABLED, false)
            .putString(PREF_LAST_LOCATION_STATUS, message)
            .apply()
        updateNotification(message)
        stopSelf()
    }

    private fun formatTime(): String {
        // Formats the current wall-clock time, not the fix's capture time.
        return SimpleDateFormat("HH:mm:ss", Locale("pt", "BR")).format(Date())
    }

    /**
     * Coordinates are saved as strings because SharedPreferences has no double type.
     */
    private fun saveSuccessfulLocation(location: Location, status: String) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(PREF_LAST_LOCATION_STATUS, status)
            .putLong(PREF_LAST_LOCATION_AT, System.currentTimeMillis())
            .putLong(PREF_LAST_CONNECTION_AT, System.currentTimeMillis())
            .putString(PREF_LAST_LATITUDE, location.latitude.toString())
            .putString(PREF_LAST_LONGITUDE, location.longitude.toString())
            .apply()
    }

    private fun saveLocationStatus(status: String) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(PREF_LAST_LOCATION_STATUS, status)
            .apply()
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Rastreamento de entregas",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Mantém o entregador online e envia a localização durante a jornada."
        channel.setShowBadge(false)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun notification(text: String): Notification {
        val openApp = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and
        // FLAG_UPDATE_CURRENT reuses the same intent each time the notification is rebuilt.
        val pending = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Sabor Entregador • conexão ativa")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun updateNotification(text: String) {
        // Reposting with NOTIFICATION_ID replaces the foreground notification in place rather than
        // adding a new one.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(text))
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // removeLocationUpdates runs only if registration happened; updatesStarted is false if the
        // service stopped early or permission was missing.
        if (::fusedLocation.isInitialized && updatesStarted) {
            fusedLocation.removeLocationUpdates(locationCallback)
        }
        connectionJob?.cancel()
        // Cancelling the scope also stops any heartbeat or upload still in flight.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "gps"
        private const val NOTIFICATION_ID = 7
        private const val PREFS_NAME = "sabor_driver_session"
        private const val PREF_TOKEN = "access_token"
        private const val PREF_TRACKING_ENABLED = "tracking_enabled"
        private const val PREF_LAST_LOCATION_AT = "last_location_at"
        private const val PREF_LAST_LOCATION_STATUS = "last_location_status"
        private const val PREF_LAST_CONNECTION_AT = "last_connection_at"
        private const val PREF_LAST_LATITUDE = "last_latitude"
        private const val PREF_LAST_LONGITUDE = "last_longitude"
        /**
         * Requested GPS interval; it also caps how long the fused provider may batch fixes before
         * delivering them.
         */
        private const val LOCATION_INTERVAL_MS = 5_000L
        private const val FASTEST_INTERVAL_MS = 3_000L
        /**
         * Minimum gap since the last accepted upload before the connection loop resends the same
         * fix.
         */
        private const val FORCE_LOCATION_RESEND_MS = 5_000L
        private const val CONNECTION_HEARTBEAT_MS = 10_000L
        /**
         * Five minutes, the largest age isRecentEnough accepts.
         */
        private const val MAX_LOCATION_AGE_MS = 5 * 60_000L
        private const val BACKGROUND_EVENT_SYNC_MS = 15_000L
        /**
         * At most one queued offline position per 30 s keeps the offline store from growing by one
         * row per GPS fix.
         */
        private const val OFFLINE_LOCATION_INTERVAL_MS = 30_000L
    }
}
