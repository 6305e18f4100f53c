/*
 * Robolectric test helpers. A camera shadow records the last camera given a preview callback and
 * answers takePicture with a preset JPEG. Further functions draw synthetic face images, convert
 * them to NV21 or JPEG, and pump the main looper until a condition holds.
 */
package com.lanlazo.facialcapture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Camera
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

/**
 * Robolectric's camera, which also tells the camera the app opened and hands [picture] to takePicture.
 */
@Implements(Camera::class)
class TestCamera : ShadowCamera() {
    @RealObject
    private lateinit var realCamera: Camera

    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        // Recorded here because the fragment sets the preview callback right after Camera.open, so
        // showPreviewFrame reaches the camera the app actually opened.
        opened = realCamera
    }

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        // The picture is delivered synchronously, before takePicture returns; the shutter and raw
        // callbacks are ignored.
        jpeg?.onPictureTaken(picture, realCamera)
    }

    companion object {
        var opened: Camera? = null
        var picture = ByteArray(0)

        fun addFrontCamera() {
            // Registers camera id 0 as front-facing, so the fragment's search finds it first.
            addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        }

        fun showPreviewFrame(nv21: ByteArray) = shadowOf(opened).invokePreviewCallback(nv21)
    }
}

/** A black image with [faces] white boxes side by side; a smile is a wide black bar in each box's lower half. */
fun faceImage(width: Int = 64, height: Int = 48, faces: Int = 1, smile: Boolean = false): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.BLACK)
    val white = Paint().apply { color = Color.WHITE }
    val black = Paint().apply { color = Color.BLACK }
    repeat(faces) {
        // With width 64, boxes start at 6.4, 32 and 57.6 and are 19.2 wide. Two fit side by side,
        // and a third is clipped at the right edge.
        val left = width * (1 + 4 * it) / 10f
        val right = left + width * 3 / 10f
        canvas.drawRect(left, height / 4f, right, height * 3 / 4f, white)
        // The bar spans the box less a 1/40-width margin on each side, between 60% and 65% of the
        // height; for height 48 that is 28.8 to 31.2.
        if (smile) canvas.drawRect(left + width / 40f, height * 0.6f, right - width / 40f, height * 0.65f, black)
    }
    return bitmap
}

/** The image as NV21: full-range luma, then interleaved V and U at half resolution. */
fun nv21(bitmap: Bitmap): ByteArray {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    // Luma bytes plus half as many chroma bytes: 64x48 gives 3072 + 1536 = 4608.
    val out = ByteArray(width * height * 3 / 2)
    for (y in 0 until height) for (x in 0 until width) {
        val r = Color.red(pixels[y * width + x])
        val g = Color.green(pixels[y * width + x])
        val b = Color.blue(pixels[y * width + x])
        out[y * width + x] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
        // Chroma comes from the top-left pixel of each 2x2 block, with V first and then U, the
        // order nv21ToArgb reads.
        if (y % 2 == 0 && x % 2 == 0) {
            // For example, x=4, y=2 gives width*height + width + 4.
            val uv = width * height + y / 2 * width + x
            out[uv] = (0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().coerceIn(0, 255).toByte()
            out[uv + 1] = (-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
        }
    }
    return out
}

fun jpeg(bitmap: Bitmap): ByteArray =
    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()

/** Runs the main looper, while the analysis runs on its own threads, until [done] or [millis] have passed. */
fun settle(millis: Long = 5000, done: () -> Boolean) {
    // Each pass runs pending main-looper tasks and then sleeps 5 ms so other threads can progress.
    // It returns silently on timeout, leaving the check to the caller's asserts.
    val deadline = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
