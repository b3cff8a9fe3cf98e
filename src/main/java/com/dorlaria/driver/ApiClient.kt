/*
 * Builds and caches the Retrofit DriverApi for the base URL stored by ApiConfig. initialize must
 * run before api is read, and it rebuilds the instance only when forced or when the stored URL has
 * changed. All instances, including the throwaway one made by test, share one lazily built
 * OkHttpClient.
 */
package com.dorlaria.driver

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    @Volatile private var apiInstance: DriverApi? = null
    @Volatile private var configuredBaseUrl: String? = null

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun initialize(context: Context, force: Boolean = false) {
        val baseUrl = ApiConfig.getBaseUrl(context) ?: throw IllegalStateException("API ainda não configurada.")
        // Lock-free fast path; the same condition is checked again under the lock, so callers
        // racing past it still build only one instance.
        if (!force && apiInstance != null && configuredBaseUrl == baseUrl) return
        synchronized(this) {
            if (force || apiInstance == null || configuredBaseUrl != baseUrl) {
                apiInstance = createApi(baseUrl)
                configuredBaseUrl = baseUrl
            }
        }
    }

    val api: DriverApi
        get() = apiInstance ?: throw IllegalStateException("ApiClient.initialize(context) deve ser chamado antes do uso.")

    fun createApi(baseUrl: String): DriverApi {
        // Normalizing guarantees the trailing slash that Retrofit requires of a base URL; a bad
        // address throws here instead of returning.
        val normalized = ApiConfig.normalize(baseUrl).getOrThrow()
        return Retrofit.Builder()
            .baseUrl(normalized)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DriverApi::class.java)
    }

    /**
     * Tries an address without replacing the cached instance.
     */
    suspend fun test(baseUrl: String): SystemStatusResp = createApi(baseUrl).systemStatus()
}
