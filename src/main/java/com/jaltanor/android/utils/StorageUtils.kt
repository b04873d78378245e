/*
 * Reads and writes whole files in the app's private files directory, as text or as bytes. Each
 * stream is closed by use, and mode is passed to openFileOutput unchanged.
 */
package com.jaltanor.android.utils

import android.content.Context

import java.io.FileNotFoundException

object StorageUtils {

    /** Files in the app's private files directory. */
    object InternalStorage {

        fun writeFileData(context: Context, fileName: String, data: String, mode: Int) {
            // The text is encoded with Kotlin's default charset, UTF-8, so readFileData gets the
            // same text back.
            writeFileData(context, fileName, data.toByteArray(), mode)
        }

        fun writeFileData(context: Context, fileName: String, data: ByteArray, mode: Int) {
            context.openFileOutput(fileName, mode).use { it.write(data) }
        }

        /** Null when the file does not exist. */
        fun readFileData(context: Context, fileName: String): String? {
            return try {
                // Only a missing file gives null; any other I/O error is not caught and reaches
                // the caller.
                context.openFileInput(fileName).bufferedReader().use { it.readText() }
            } catch (e: FileNotFoundException) {
                null
            }
        }
    }
}
