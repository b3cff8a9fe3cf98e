// Stand-in for Google Play services' Priority constants (see FusedLocationProviderClient).
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
