package com.elrorex.crm_mobile

import android.content.Context
import android.net.Uri
import com.elrorex.crm_mobile.utils.FilePathResolver

/**
 * The picked image's path: its own, else that of a copy in the cache.
 */
class UriPathResolver {

    /**
     * The copy is made only when the uri itself yields no path.
     */
    fun resolve(context: Context, uri: Uri): String? =
        FilePathResolver.getPathFromUri(uri, context) ?: FilePathResolver.getFallbackPath(context, uri, null)
}
