/*
 * Login state: the access token that LoginActivity stores after a successful sign-in. It is read
 * on every request by CommonHeaderInterceptor, so a login or logout applies to the next call.
 */
package com.example.androidemptyproject.util

object UserPrefs {
    private const val KEY_ACCESS_TOKEN = "user_access_token"

    /** The stored token, or null when nobody is logged in. */
    val accessToken: String?
        get() = MMKVStore.getString(KEY_ACCESS_TOKEN, "").takeIf { it.isNotBlank() }

    fun saveAccessToken(token: String) {
        MMKVStore.putString(KEY_ACCESS_TOKEN, token)
    }

    fun isLoggedIn(): Boolean = accessToken != null

    fun clear() {
        MMKVStore.putString(KEY_ACCESS_TOKEN, "")
    }
}
