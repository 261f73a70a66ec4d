/*
 * Builds the network stack once at startup: OkHttp with ApiConfig's timeouts and the common
 * headers, and Retrofit with Gson at the base address. The base address is ApiConfig's, unless the
 * system property named by BASE_URL_PROPERTY points the app at another server (the stand-in
 * content server on this machine, for the start command and the tests).
 */
package com.example.androidemptyproject.net.http

import android.content.Context
import com.example.androidemptyproject.net.api.ApiConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkManager {
    const val BASE_URL_PROPERTY = "garden.api.baseUrl"

    @Volatile
    private var client: RetrofitClient? = null

    val retrofitClient: RetrofitClient
        get() = checkNotNull(client) { "NetworkManager.init has not been called" }

    /**
     * Calling it again rebuilds the stack, for example after the base-address property changed.
     * debug selects ApiConfig's debug address.
     */
    fun init(context: Context, debug: Boolean) {
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(CommonHeaderInterceptor())
            .build()
        val baseUrl = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: ApiConfig.currentBaseUrl(debug)
        client = RetrofitClient(
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttp)
                .addConverterFactory(GsonConverterFactory.create())
                .build(),
        )
    }
}
