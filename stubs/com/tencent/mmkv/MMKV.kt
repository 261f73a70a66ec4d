/*
 * Stand-in for Tencent's MMKV key-value store, whose native library cannot load on the JVM that
 * runs this app under Robolectric. It holds only the members that App and MMKVStore call:
 * initialize(Context), defaultMMKV() and typed encode/decode. Values are kept in a properties file
 * under the app's own files directory, rewritten on every encode, so they survive a new instance
 * and a restart of the app.
 */
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {

    private val values = Properties().apply {
        if (file.isFile) file.inputStream().use { load(it) }
    }

    fun decodeString(key: String, defaultValue: String?): String? =
        synchronized(values) { values.getProperty(key) } ?: defaultValue

    fun decodeInt(key: String, defaultValue: Int): Int =
        decodeString(key, null)?.toIntOrNull() ?: defaultValue

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        decodeString(key, null)?.toBooleanStrictOrNull() ?: defaultValue

    fun encode(key: String, value: String?): Boolean = write(key, value)

    fun encode(key: String, value: Int): Boolean = write(key, value.toString())

    fun encode(key: String, value: Boolean): Boolean = write(key, value.toString())

    private fun write(key: String, value: String?): Boolean = synchronized(values) {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        file.parentFile?.mkdirs()
        file.outputStream().use { values.store(it, null) }
        true
    }

    companion object {
        private var rootDir: File? = null
        private var defaultInstance: MMKV? = null

        /**
         * Points the store at context's files directory and returns that folder. A later call
         * drops the open instance, so the next defaultMMKV() reads the file afresh.
         */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv")
            rootDir = dir
            defaultInstance = null
            return dir.absolutePath
        }

        @JvmStatic
        @Synchronized
        fun defaultMMKV(): MMKV {
            val dir = checkNotNull(rootDir) { "MMKV.initialize(context) has not been called" }
            return defaultInstance ?: MMKV(File(dir, "mmkv.default")).also { defaultInstance = it }
        }
    }
}
