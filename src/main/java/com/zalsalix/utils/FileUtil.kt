package com.zalsalix.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FileUtil {

    /**
     * Copies the content of uri into a cache file under its display name, so the name and the
     * extension stay those of the picked file.
     */
    fun from(context: Context, uri: Uri): File? {
        // Null is returned when the query gives no cursor or no row. getColumnIndexOrThrow throws
        // if the display name column is missing.
        val name = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
        } ?: return null
        // A cached file with the same name is overwritten.
        val file = File(context.cacheDir, name)
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { file.outputStream().use { output -> it.copyTo(output) } }
        return file
    }
}
