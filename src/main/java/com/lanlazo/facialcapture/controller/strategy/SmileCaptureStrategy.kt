/*
 * Stores the latest non-smiling frame and answers SMILE until a smile is seen. It then answers
 * NONE, and takeFrame returns the stored neutral frame.
 */
package com.lanlazo.facialcapture.controller.strategy

import com.lanlazo.facialcapture.controller.api.IqaAnalyzerResult
import com.lanlazo.facialcapture.controller.api.UserAction
import com.lanlazo.facialcapture.science.api.Frame

/**
 * Keeps the last neutral face and asks for a smile; the smile proves liveness and the kept neutral frame
 * is the final one.
 */
class SmileCaptureStrategy : CaptureStrategy {
    private var neutralFrame: Frame? = null

    override fun decideAction(frame: Frame, iqaResult: IqaAnalyzerResult): UserAction {
        // Only the first face is read, so an empty face list makes first() throw. A probability of
        // exactly 0.5 already counts as a smile.
        if (iqaResult.faces.first().smilingProbability >= SMILE_THRESHOLD) {
            return UserAction.NONE
        }

        neutralFrame = frame
        return UserAction.SMILE
    }

    // null when no neutral frame was kept since reset(): a smile alone ends nothing
    override fun takeFrame(): Frame? = neutralFrame

    override fun reset() {
        neutralFrame = null
    }

    private companion object {
        const val SMILE_THRESHOLD = 0.5f
    }
}
