/*
 * Keeps whichever frame was last passed to decideAction and always answers NONE. takeFrame
 * therefore returns that frame until reset clears it, and returns null before any call.
 */
package com.lanlazo.facialcapture.controller.strategy

import com.lanlazo.facialcapture.controller.api.IqaAnalyzerResult
import com.lanlazo.facialcapture.controller.api.UserAction
import com.lanlazo.facialcapture.science.api.Frame

/**
 * The first good frame after the hold-still period is the final one.
 */
class IqaOnlyCaptureStrategy : CaptureStrategy {
    private var frame: Frame? = null

    override fun decideAction(frame: Frame, iqaResult: IqaAnalyzerResult): UserAction {
        this.frame = frame
        return UserAction.NONE
    }

    override fun takeFrame(): Frame? = frame

    override fun reset() {
        frame = null
    }
}
