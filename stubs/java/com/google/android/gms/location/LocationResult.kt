// Stand-in for Google Play services' LocationResult (see FusedLocationProviderClient).
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {
    /** The newest fix of the batch. */
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
