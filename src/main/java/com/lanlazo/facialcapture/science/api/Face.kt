package com.lanlazo.facialcapture.science.api

import android.graphics.Rect

/**
 * A face found in a frame, in frame pixels, and how likely it smiles (0 to 1).
 */
data class Face(val boundingBox: Rect, val smilingProbability: Float)
