/*
 * Turns one face analysis into an IQA verdict. analyze() runs each configured check against the
 * detected faces and collects the user action of every failed check, in the order of the checks
 * list. The frame is bad whenever any action was collected.
 */
package com.lanlazo.facialcapture.controller

import com.lanlazo.facialcapture.controller.api.IqaAnalyzerResult
import com.lanlazo.facialcapture.controller.api.IqaCheck
import com.lanlazo.facialcapture.controller.api.UserAction
import com.lanlazo.facialcapture.science.api.FaceAnalyzerResult

/**
 * Runs the IQA checks, in their given order, on the faces of one analyzed frame.
 */
internal class IqaAnalyzer(
        private val result: FaceAnalyzerResult.Processed,
        private val checks: List<IqaCheck>
) {

    fun analyze(): IqaAnalyzerResult {
        // Each failed check adds its user action; a frame with none failed is good.
        val userActions = checks.mapNotNull { check ->
            when (check) {
                // An empty face list adds NO_FACE here. Without this check, an empty frame can
                // still pass.
                IqaCheck.FACE_PRESENT -> UserAction.NO_FACE.takeIf { result.faces.isEmpty() }
                // Only two or more faces fail this check; zero faces pass it.
                IqaCheck.SINGLE_FACE -> UserAction.MULTIPLE_FACES.takeIf { result.faces.size > 1 }
            }
        }

        val quality = if (userActions.isEmpty()) {
            IqaAnalyzerResult.Quality.FRAME_GOOD
        } else {
            IqaAnalyzerResult.Quality.FRAME_BAD
        }

        return IqaAnalyzerResult(quality, userActions, result.faces)
    }
}
