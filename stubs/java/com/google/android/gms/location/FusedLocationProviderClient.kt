// Stand-in for Google Play services' fused location provider, which needs the Play services app
// on the device. It is backed by the platform LocationManager (GPS provider), so a fix given to
// the device (or to Robolectric's LocationManager) reaches the app's LocationCallback.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** Throws SecurityException without a location permission, as the real client does. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        manager.requestLocationUpdates(PROVIDER, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper)
        synchronized(listeners) { listeners.put(callback, listener) }?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        synchronized(listeners) { listeners.remove(callback) }?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    /** The next fix of the provider; the result is null when the token cancels the request. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> {
        val source = TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        cancellationToken.onCanceledRequested { signal.cancel(); source.trySetResult(null) }
        manager.getCurrentLocation(PROVIDER, signal, Runnable::run) { location -> source.trySetResult(location) }
        return source.task
    }

    val lastLocation: Task<Location?>
        get() = Tasks.forResult(manager.getLastKnownLocation(PROVIDER))

    private companion object {
        const val PROVIDER = LocationManager.GPS_PROVIDER
    }
}
