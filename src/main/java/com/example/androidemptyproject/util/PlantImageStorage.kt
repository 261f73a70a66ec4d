/*
 * Copies a picked or captured image into the app's own files, so the stored path stays readable
 * after the gallery grant or the camera cache is gone.
 */
package com.example.androidemptyproject.util

import android.content.Context
import android.net.Uri
import java.io.File

object PlantImageStorage {
    private const val DIR = "plant_images"

    /** The copy's file URI, or null when the source can't be read or the copy fails. */
    fun persistImage(context: Context, uri: Uri): String? = runCatching {
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        val target = File(dir, "img_${System.currentTimeMillis()}_${uri.hashCode().toUInt()}.jpg")
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { src -> target.outputStream().use { src.copyTo(it) } }
        Uri.fromFile(target).toString()
    }.getOrNull()
}
