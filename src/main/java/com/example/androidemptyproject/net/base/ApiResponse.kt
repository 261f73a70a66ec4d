/*
 * The envelope every server answer comes in: a code that ApiConfig.isSuccessV2 judges, a message
 * and the payload.
 */
package com.example.androidemptyproject.net.base

data class ApiResponse<T>(
    val code: Int?,
    val msg: String?,
    val data: T?,
)
