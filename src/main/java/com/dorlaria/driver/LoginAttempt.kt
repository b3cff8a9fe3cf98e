/*
 * Logs the driver in by sending the credentials together with this device's ID, manufacturer and
 * model, Android version and app version. On success, the token and driver name go into the
 * session preferences, the remembered credentials are saved or cleared, periodic offline sync is
 * scheduled, and the app moves to HOME and starts polling. On failure, a toast is shown, or the
 * API reconfigure button appears when shouldOfferApiReconfigure accepts the error.
 */
package com.dorlaria.driver

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.widget.CheckBox
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton

internal suspend fun MainActivity.loginAttempt(
    loginButton: MaterialButton,
    emailValue: String,
    passwordValue: String,
    remember: CheckBox,
    reconfigureApiButton: MaterialButton
) {
    // Exceptions thrown by the login call become the failure branch below instead of propagating,
    // so the button reset at the end is still reached.
    val result = runCatching {
        ApiClient.api.login(
            body = LoginReq(
                email = emailValue,
                password = passwordValue,
                deviceUuid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                androidVersion = Build.VERSION.RELEASE,
                appVersion = BuildConfig.VERSION_NAME
            )
        )
    }
    result.onSuccess { response ->
        if (response.success && !response.accessToken.isNullOrBlank()) {
            token = response.accessToken
            driverInfo = response.driver
            driverName = response.driver?.name ?: "Entregador"
            // The token must be saved here before sync is scheduled, because OfflineSyncJobService
            // reads access_token from these same preferences and finishes without syncing when it
            // is blank.
            getSharedPreferences("sabor_driver_session", Context.MODE_PRIVATE).edit()
                .putString("access_token", token)
                .putString("driver_name", driverName)
                .putBoolean("remember_credentials", remember.isChecked)
                .putLong("last_access_at", System.currentTimeMillis())
                .apply()
            // When the box is unchecked, any credentials saved by an earlier login are removed.
            if (remember.isChecked) SecureCredentials.save(this, emailValue, passwordValue)
            else SecureCredentials.clear(this)
            OfflineSyncScheduler.schedulePeriodic(this)
            navigate(MainActivity.Screen.HOME, true)
            startPolling()
        } else {
            toast(response.error ?: "Login inválido.")
        }
    }.onFailure { error ->
        if (shouldOfferApiReconfigure(error)) {
            toast("A internet está disponível, mas o endereço da API não respondeu.")
            reconfigureApiButton.isVisible = true
            confirmApiReconfiguration()
        } else {
            toast(apiError(error, "Falha de conexão com a API."))
        }
    }
    // This runs after both the success and failure branches, so the button is usable again either
    // way.
    loginButton.isEnabled = true
    loginButton.text = "Entrar"
}
