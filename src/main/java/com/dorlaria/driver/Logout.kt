package com.dorlaria.driver

import android.content.Intent

internal suspend fun MainActivity.logout(authorization: String?) {
    // Server-side logout is best effort; the local session is cleared regardless.
    runCatching { authorization?.let { ApiClient.api.logout(authorization = it) } }
    // The location service is stopped before the session is cleared, so it stops running once
    // logout begins.
    stopService(Intent(this, LocationService::class.java))
    clearSession(true)
    showLogin()
}
