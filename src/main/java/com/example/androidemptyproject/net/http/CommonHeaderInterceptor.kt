/*
 * Adds headers to every outgoing OkHttp request and passes the rebuilt request down the chain. It
 * always sets a fixed User-Agent and the package-name header, and adds a Bearer Authorization
 * header when a login token is stored.
 */
package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/** 全局请求头：UA / X-Package-Name / V2 Token（有登录时） */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val newRequest = originalRequest.newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)
            .header(ApiConfig.HEADER_PACKAGE_NAME, APP_PACKAGE_NAME)
            .apply {
                // The token is read on each request, so a login or logout takes effect on the next
                // call.
                val token = UserPrefs.accessToken
                if (!token.isNullOrEmpty()) {
                    // header() replaces any Authorization value the caller set. A null or empty
                    // token skips this, leaving the request's own header as it was.
                    header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.BEARER_PREFIX + token)
                }
            }
            .build()
        return chain.proceed(newRequest)
    }

    private companion object {
        const val APP_PACKAGE_NAME = "com.example.gardenapp"
    }
}
