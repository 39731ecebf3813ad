package com.elrorex.crm_mobile.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import n.a.d.a.k_2
import java.io.File

/**
 * Turns a picked file's uri into a path that the Dart side can open.
 */
object FilePathResolver {

    /**
     * The path of a file: uri, or the one a content row carries in its _data column; else null.
     */
    fun getPathFromUri(uri: Uri, context: Context): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        // Schemes other than file and content have no path to offer.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            return null
        }
        return try {
            // A provider without a _data column gives index -1 and so null. A failing query also
            // counts as having no path.
            context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use {
                val column = it.getColumnIndex("_data")
                if (column >= 0 && it.moveToFirst()) it.getString(column) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Copies the content into the app's cache and gives the copy's path; null when it can't be read.
     */
    fun getFallbackPath(context: Context, uri: Uri, result: k_2.d?): String? {
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            // Named after the uri's last segment, so picks with the same name overwrite one
            // another. The name is "file" when the uri has no segment.
            val copy = File(File(context.cacheDir, "picked").apply { mkdirs() }, uri.lastPathSegment ?: "file")
            input.use { source -> copy.outputStream().use { source.copyTo(it) } }
            copy.path
        } catch (e: Exception) {
            null
        }
    }
}
