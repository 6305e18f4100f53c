/*
 * Produces the final JPEG from either a JPEG picture or an NV21 preview frame. Both paths end in
 * compress, which downsizes and rotates in one matrix pass and encodes at the given quality.
 */
package com.lanlazo.imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream

/**
 * Makes the final JPEG: decodes the frame, scales it so its longer side is at most the maximum,
 * rotates it and compresses it.
 */
object JPEGProcessor {

    /**
     * Degrees to turn a camera image upright: 90 in portrait (270 with the front camera), 0 in landscape,
     * 180 more when the display is upside down.
     */
    @JvmStatic
    fun getRotationAngle(rotate180: Boolean, portrait: Boolean, frontCamera: Boolean): Int {
        val angle = when {
            !portrait -> 0
            frontCamera -> 270
            else -> 90
        }
        // For example, portrait with the front camera upside down gives 270 + 180 = 450, and % 360
        // gives 90.
        return (angle + if (rotate180) 180 else 0) % 360
    }

    @JvmStatic
    fun getFinalJpegFromManuallyCapturedFrame(
        jpeg: ByteArray,
        quality: Int,
        dimensionMax: Int,
        rotation: Int
    ): ByteArray {
        return compress(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size), quality, dimensionMax, rotation)
    }

    @JvmStatic
    fun getFinalJpegFromPreviewFrame(
        nv21: ByteArray,
        width: Int,
        height: Int,
        quality: Int,
        dimensionMax: Int,
        rotation: Int
    ): ByteArray {
        // The buffer must hold at least width*height*3/2 bytes, or the chroma reads run past its
        // end.
        val bitmap = Bitmap.createBitmap(nv21ToArgb(nv21, width, height), width, height, Bitmap.Config.ARGB_8888)
        return compress(bitmap, quality, dimensionMax, rotation)
    }

    private fun compress(bitmap: Bitmap, quality: Int, dimensionMax: Int, rotation: Int): ByteArray {
        // Never enlarges: 4000x3000 with a maximum of 1600 gives scale 0.4 and 1600x1200, while
        // 64x48 keeps scale 1.
        val scale = minOf(1f, dimensionMax.toFloat() / maxOf(bitmap.width, bitmap.height))
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation.toFloat())
        }
        // Scaling comes before rotation, so the cap holds either way. A 90 or 270 degree turn
        // swaps width and height, and filtering smooths the scaled pixels.
        val finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        return ByteArrayOutputStream().also {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
        }.toByteArray()
    }

    // YuvImage can't always encode here, so the NV21 planes (Y, then interleaved V and U) become ARGB
    private fun nv21ToArgb(nv21: ByteArray, width: Int, height: Int): IntArray {
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            // Chroma rows start after the width*height luma bytes, with one row of pairs for every
            // two image rows.
            val uvRow = width * height + (y shr 1) * width
            for (x in 0 until width) {
                val luma = nv21[y * width + x].toInt() and 0xff
                // x and 1.inv() rounds x down to even, so pixels 2k and 2k+1 share one pair. For
                // example, x=5 reads the offsets 4 and 5 of its chroma row.
                val v = (nv21[uvRow + (x and 1.inv())].toInt() and 0xff) - 128
                val u = (nv21[uvRow + (x and 1.inv()) + 1].toInt() and 0xff) - 128
                // Full-range BT.601 YUV to RGB coefficients, each result clamped to 0..255.
                val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
                pixels[y * width + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return pixels
    }
}
