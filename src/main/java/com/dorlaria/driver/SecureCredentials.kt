package com.dorlaria.driver

import android.content.Context

/**
 * The e-mail and password kept when "Lembrar" is checked at login, in the app's private
 * preferences; read back to pre-fill the next login screen.
 */
object SecureCredentials {
    private const val PREFS = "sabor_driver_credentials"
    private const val KEY_EMAIL = "email"
    private const val KEY_PASSWORD = "password"

    fun save(context: Context, email: String, password: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    /** The saved e-mail and password, or null when none were remembered. */
    fun load(context: Context): Pair<String, String>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val email = prefs.getString(KEY_EMAIL, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, null) ?: return null
        return email to password
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
