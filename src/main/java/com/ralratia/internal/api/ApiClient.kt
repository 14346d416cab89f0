package com.ralratia.internal.api

import com.ralratia.PassportConfig
import com.ralratia.internal.prefs.PassportPrefs
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit [service] on prefs.serverUrl, adding "Authorization: Bearer <token>" from
 * [tokenProvider] to every call that carries neither its own Authorization nor [NO_AUTH_HEADER].
 * [invalidate] makes the next use rebuild it, e.g. after the server URL changed.
 */
internal class ApiClient(
    private val prefs: PassportPrefs,
    private val tokenProvider: suspend () -> String?,
    private val debugLogging: Boolean,
) {
    @Volatile
    private var cached: ApiService? = null

    val service: ApiService
        get() = cached ?: synchronized(this) { cached ?: build().also { cached = it } }

    /** Waits for a build under way, so that it can't put back a service on the old URL. */
    fun invalidate() = synchronized(this) {
        cached = null
    }

    private fun build(): ApiService {
        val client = OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
            val request = chain.request()
            val builder = request.newBuilder().removeHeader(NO_AUTH_NAME)
            if (request.header(NO_AUTH_NAME) == null && request.header("Authorization") == null) {
                // A failed token fetch sends the call without a token; the server answers 401.
                runCatching { runBlocking { tokenProvider() } }.getOrNull()
                    ?.let { builder.header("Authorization", "Bearer $it") }
            }
            chain.proceed(builder.build())
        })
        if (debugLogging) {
            client.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
        }
        return Retrofit.Builder()
            .baseUrl(PassportConfig.normalizeAndValidateServerUrl(prefs.serverUrl))
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    companion object {
        private const val NO_AUTH_NAME = "X-Passport-No-Auth"
        const val NO_AUTH_HEADER = "$NO_AUTH_NAME: 1"
    }
}
