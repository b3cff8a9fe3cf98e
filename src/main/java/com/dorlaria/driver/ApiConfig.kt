/*
 * Keeps the API base URL in private shared preferences and turns user input into the canonical
 * form that ApiClient uses. Reads normalize the value again, so a stored value that fails
 * normalize reads as unconfigured.
 */
package com.dorlaria.driver

import android.content.Context
import android.net.Uri

object ApiConfig {
    private const val PREFS = "sabor_driver_api_config"
    private const val KEY_BASE_URL = "base_url"

    fun isConfigured(context: Context): Boolean = getBaseUrl(context) != null

    fun getBaseUrl(context: Context): String? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, null) ?: return null
        return normalize(raw).getOrNull()
    }

    fun save(context: Context, value: String): String {
        val normalized = normalize(value).getOrThrow()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_BASE_URL, normalized).apply()
        return normalized
    }

    fun normalize(value: String): Result<String> = runCatching {
        var clean = value.trim()
        if (clean.isBlank()) throw IllegalArgumentException("Informe o endereço da API.")
        if (!clean.contains("://")) clean = "https://$clean"
        clean = clean.substringBefore('#').substringBefore('?')
        // Only "api.php" is removed, so a preceding slash is kept
        when {
            clean.endsWith("/api.php", ignoreCase = true) -> clean = clean.dropLast("api.php".length)
            clean.endsWith("api.php", ignoreCase = true) -> clean = clean.dropLast("api.php".length)
        }
        if (!clean.endsWith('/')) clean += "/"
        val uri = Uri.parse(clean)
        if (!uri.scheme.equals("https", ignoreCase = true)) throw IllegalArgumentException("Use um endereço HTTPS válido.")
        if (uri.host.isNullOrBlank()) throw IllegalArgumentException("Endereço da API inválido.")
        clean
    }

    fun label(context: Context): String = getBaseUrl(context) ?: "Não configurada"
}
