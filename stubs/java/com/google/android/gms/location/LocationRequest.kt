// Stand-in for Google Play services' LocationRequest (see FusedLocationProviderClient). The
// interval and the minimum distance reach LocationManager; the platform has no counterpart for
// the priority, the fastest interval, the batching delay or the accurate-fix wait.
package com.google.android.gms.location

class LocationRequest private constructor(val intervalMillis: Long, val minUpdateDistanceMeters: Float) {
    @Suppress("UNUSED_PARAMETER")
    class Builder(priority: Int, private val intervalMillis: Long) {
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(value: Long) = this
        fun setMinUpdateDistanceMeters(value: Float) = apply { minUpdateDistanceMeters = value }
        fun setMaxUpdateDelayMillis(value: Long) = this
        fun setWaitForAccurateLocation(value: Boolean) = this

        fun build() = LocationRequest(intervalMillis, minUpdateDistanceMeters)
    }
}
