/*
 * One frame's IQA verdict, where, as IqaAnalyzer builds it, FRAME_GOOD means the user action list
 * is empty.
 */
package com.lanlazo.facialcapture.controller.api

import com.lanlazo.facialcapture.science.api.Face

/**
 * The verdict of the IQA checks on one frame, the user actions of the failed checks and the faces found.
 */
data class IqaAnalyzerResult(val quality: Quality, val userActions: List<UserAction>, val faces: List<Face>) {
    enum class Quality {
        FRAME_GOOD,
        FRAME_BAD
    }
}
