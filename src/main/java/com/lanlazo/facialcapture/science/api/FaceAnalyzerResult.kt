/*
 * The outcome of analyzing one frame: either the faces found with their scaled box, or a single
 * error.
 */
package com.lanlazo.facialcapture.science.api

import android.graphics.RectF

sealed class FaceAnalyzerResult {
    /**
     * The faces found; [scaledFaceBox] is the largest one as fractions of the frame, null with no face.
     */
    data class Processed(val faces: List<Face>, val scaledFaceBox: RectF?) : FaceAnalyzerResult()

    data class Error(val error: FaceAnalyzerError) : FaceAnalyzerResult()
}
