/*
 * Thin typed wrapper over MMKV's default instance, which App initializes at startup. Every read
 * takes the value to return when the key is absent.
 */
package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

object MMKVStore {
    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun getString(key: String, default: String): String = kv.decodeString(key, default) ?: default

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    fun getInt(key: String, default: Int): Int = kv.decodeInt(key, default)

    fun putInt(key: String, value: Int) {
        kv.encode(key, value)
    }

    fun getBoolean(key: String, default: Boolean): Boolean = kv.decodeBool(key, default)

    fun putBoolean(key: String, value: Boolean) {
        kv.encode(key, value)
    }
}
