/*
 * Stand-in for the face analysis engine, which no served package provides. It does plain image work:
 * every 4-connected region of bright luma (>= 128) covering at least 1% of the frame is a face, and a
 * wide dark run (luma < 64) in the lower half of a face's box is its smile.
 */
package com.lanlazo.facialcapture.science.analyzer

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import com.lanlazo.facialcapture.science.api.Face
import com.lanlazo.facialcapture.science.api.FaceAnalyzerError
import com.lanlazo.facialcapture.science.api.FaceAnalyzerResult
import com.lanlazo.facialcapture.science.api.Frame
import org.json.JSONObject

class FaceAnalyzer(params: JSONObject) {

    fun analyze(frame: Frame): FaceAnalyzerResult {
        val luma = when (frame.imageFormat) {
            ImageFormat.NV21 -> nv21Luma(frame)
            ImageFormat.JPEG -> jpegLuma(frame.imageBytes)
            else -> return FaceAnalyzerResult.Error(FaceAnalyzerError.InvalidImageFormat)
        } ?: return FaceAnalyzerResult.Error(FaceAnalyzerError.AnalyzerProcessing)

        val faces = findFaces(luma)
        val largest = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }?.boundingBox
        val scaledFaceBox = largest?.let {
            RectF(
                it.left.toFloat() / luma.width,
                it.top.toFloat() / luma.height,
                it.right.toFloat() / luma.width,
                it.bottom.toFloat() / luma.height
            )
        }
        return FaceAnalyzerResult.Processed(faces, scaledFaceBox)
    }

    private class Luma(val values: IntArray, val width: Int, val height: Int) {
        operator fun get(x: Int, y: Int) = values[y * width + x]
    }

    private fun nv21Luma(frame: Frame): Luma? {
        val size = frame.width * frame.height
        if (frame.width <= 0 || frame.height <= 0 || frame.imageBytes.size < size) return null
        return Luma(IntArray(size) { frame.imageBytes[it].toInt() and 0xff }, frame.width, frame.height)
    }

    private fun jpegLuma(bytes: ByteArray): Luma? {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val values = IntArray(pixels.size) {
            val pixel = pixels[it]
            (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000
        }
        return Luma(values, bitmap.width, bitmap.height)
    }

    private fun findFaces(luma: Luma): List<Face> {
        val seen = BooleanArray(luma.values.size)
        val minArea = luma.values.size / 100
        val faces = mutableListOf<Face>()
        val stack = IntArray(luma.values.size)

        for (start in luma.values.indices) {
            if (seen[start] || luma.values[start] < BRIGHT) continue
            seen[start] = true
            stack[0] = start
            var size = 1
            var area = 0
            val box = Rect(luma.width, luma.height, 0, 0)
            while (size > 0) {
                val index = stack[--size]
                val x = index % luma.width
                val y = index / luma.width
                area++
                box.set(minOf(box.left, x), minOf(box.top, y), maxOf(box.right, x + 1), maxOf(box.bottom, y + 1))
                // the 4-connected neighbours inside the frame
                if (x > 0) size = push(luma, seen, stack, size, index - 1)
                if (x < luma.width - 1) size = push(luma, seen, stack, size, index + 1)
                if (y > 0) size = push(luma, seen, stack, size, index - luma.width)
                if (y < luma.height - 1) size = push(luma, seen, stack, size, index + luma.width)
            }
            if (area >= minArea) {
                faces.add(Face(box, smilingProbability(luma, box)))
            }
        }
        return faces
    }

    // Marks a bright, unseen pixel and puts it on the stack; returns the stack's new size
    private fun push(luma: Luma, seen: BooleanArray, stack: IntArray, size: Int, next: Int): Int {
        if (seen[next] || luma.values[next] < BRIGHT) return size
        seen[next] = true
        stack[size] = next
        return size + 1
    }

    // The widest dark run in the lower half of the box, against half the box width, at most 1
    private fun smilingProbability(luma: Luma, box: Rect): Float {
        var widest = 0
        for (y in box.centerY() until box.bottom) {
            var run = 0
            for (x in box.left until box.right) {
                run = if (luma[x, y] < DARK) run + 1 else 0
                widest = maxOf(widest, run)
            }
        }
        return minOf(1f, widest / (box.width() / 2f))
    }

    private companion object {
        const val BRIGHT = 128
        const val DARK = 64
    }
}
