/*
 * Fetches the driver profile; on a successful reply that includes a driver, stores it and its name
 * and refreshes the live indicators, while any thrown failure is ignored.
 */
package com.dorlaria.driver

internal suspend fun MainActivity.fetchDriverStatusOnly(authorization: String) {
    runCatching { ApiClient.api.me(authorization = authorization) }.getOrNull()?.let { response ->
        if (response.success && response.driver != null) {
            driverInfo = response.driver
            driverName = response.driver.name
            updateLiveIndicators()
        }
    }
}
