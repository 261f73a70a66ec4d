/*
 * Holds the network layer's fixed values: the API base address, the OkHttp timeout lengths in
 * seconds, header names and values, and the response codes that count as success. Other network
 * classes read these constants directly, so changing one here changes every request that uses it.
 */
package com.example.androidemptyproject.net.api

/**
 * ======================================================================================
 * 网络层常量集中配置（基础地址、超时、请求头、V2 响应码判定）
 * ======================================================================================
 *
 * 约定（项目基线）：
 *  - 所有对外接口共用同一个 API Host（调试/线上相同）
 */
object ApiConfig {

    const val RELEASE_BASE_URL = "https://service.example/api/"

    const val DEBUG_BASE_URL = "https://service.example/api/"

    const val BASE_URL = "https://service.example/api/"

    fun currentBaseUrl(isDebug: Boolean): String = BASE_URL

    const val CONNECT_TIMEOUT_SECONDS = 10L

    const val READ_TIMEOUT_SECONDS = 15L

    const val WRITE_TIMEOUT_SECONDS = 15L

    const val CALL_TIMEOUT_SECONDS = 30L

    const val CODE_HTTP_OK = 200

    const val CODE_SUCCESS = 0

    const val CODE_SUCCESS_V2 = 1

    /**
     * This is the lenient check, where 1, 0 or 200 all pass. A body code of 200 succeeds here but
     * fails isSuccessV2Strict, and a null code fails both.
     */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS_V2 || code == CODE_SUCCESS || code == CODE_HTTP_OK

    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2

    const val HEADER_AUTHORIZATION = "Authorization"

    const val BEARER_PREFIX = "Bearer "

    const val HEADER_USER_AGENT = "User-Agent"

    const val HEADER_PACKAGE_NAME = "X-Package-Name"

    const val USER_AGENT_DEFAULT =
        "AndroidEmptyProject/1.0 (com.example.gardenapp; Android)"
}
