/*
 * Base of the network repositories: gives them the Retrofit services that NetworkManager built and
 * safeApiCall, which unwraps the response envelope into a NetworkResult.
 */
package com.example.androidemptyproject.net.base

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.net.http.RetrofitClient
import kotlin.coroutines.cancellation.CancellationException

abstract class BaseRepository {

    protected val retrofitClient: RetrofitClient
        get() = NetworkManager.retrofitClient

    /**
     * A code that isSuccessV2 accepts, with data present, gives Success(data). Any other code, a
     * missing payload, an HTTP error or any exception gives Failure with a message; cancellation
     * is passed on.
     */
    protected suspend fun <T> safeApiCall(call: suspend () -> ApiResponse<T>): NetworkResult<T> =
        try {
            val response = call()
            val data = response.data
            if (ApiConfig.isSuccessV2(response.code) && data != null) {
                NetworkResult.Success(data)
            } else {
                NetworkResult.Failure(response.msg?.takeIf { it.isNotBlank() } ?: "请求失败（${response.code}）")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            NetworkResult.Failure(e.message ?: "网络异常，请稍后重试")
        }
}
