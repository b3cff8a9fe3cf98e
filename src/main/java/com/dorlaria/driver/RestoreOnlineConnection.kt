/*
 * Asks the backend to mark the driver online. A successful reply saves the tracking flag in the
 * session preferences, then starts location tracking and refreshes the status. An unsuccessful
 * reply does nothing. A thrown failure still starts the tracking service when location permission
 * is granted and location is enabled.
 */
package com.dorlaria.driver

import android.content.Context

internal suspend fun MainActivity.restoreOnlineConnection(authorization: String) {
    runCatching {
        ApiClient.api.driverStatus(
            authorization = authorization,
            body = DriverStatusReq(online = true)
        )
    }.onSuccess { payload ->
        if (payload.success) {
            getSharedPreferences("sabor_driver_session", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("tracking_enabled", true)
                .apply()
            requestLocationAndStartTracking()
            refreshStatusOnly()
        }
    }.onFailure {
        // Request failed: still keep the tracking service running when location is available.
        if (hasLocationPermission() && isLocationEnabled()) startTrackingService()
    }
}
