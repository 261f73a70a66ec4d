/*
 * The outcome of one API call: Success carries the unwrapped data, Failure a message to show.
 * Failure is a NetworkResult<Nothing>, so one Failure serves every result type.
 */
package com.example.androidemptyproject.net.base

sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>()

    data class Failure(val message: String) : NetworkResult<Nothing>()
}
