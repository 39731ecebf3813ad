package com.elrorex.crm_mobile

import android.graphics.Bitmap

/**
 * How ImageCompressor writes its output.
 */
class CompressConfig(val format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG)
