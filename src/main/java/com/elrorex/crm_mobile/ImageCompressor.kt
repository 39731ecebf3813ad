package com.elrorex.crm_mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Writes a smaller copy of an image into outputDir.
 */
class ImageCompressor(private val outputDir: File, private val config: CompressConfig) {

    /**
     * Scales the image down to fit the maximum sizes that are given, keeping its proportions, and
     * writes it at the given quality. Gives the new file's path, or null when the image can't be
     * decoded.
     */
    fun compress(path: String, maxWidth: Int?, maxHeight: Int?, quality: Int): String? {
        val source = BitmapFactory.decodeFile(path) ?: return null
        // Capped at 1, so images are only ever shrunk. E.g. 4000x3000 with maxWidth 1000 and no
        // maxHeight gives 0.25, so 1000x750.
        val scale = minOf(
            1f,
            maxWidth?.let { it.toFloat() / source.width } ?: 1f,
            maxHeight?.let { it.toFloat() / source.height } ?: 1f
        )
        val bitmap = if (scale < 1f) {
            // maxOf(1, ...) keeps a very thin image from rounding to a zero width or height, which
            // createScaledBitmap rejects.
            Bitmap.createScaledBitmap(
                source,
                maxOf(1, (source.width * scale).toInt()),
                maxOf(1, (source.height * scale).toInt()),
                true
            )
        } else source
        outputDir.mkdirs()
        // Each call creates a new uniquely named file; none is deleted here.
        val output = File.createTempFile("IMG_", "." + config.format.name.lowercase(), outputDir)
        output.outputStream().use { bitmap.compress(config.format, quality, it) }
        return output.path
    }
}
