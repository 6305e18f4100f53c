/*
 * Holds no state: decideAction always answers NONE and takeFrame always returns null, so preview
 * frames never produce a final frame and reset has nothing to clear.
 */
package com.lanlazo.facialcapture.controller.strategy

import com.lanlazo.facialcapture.controller.api.IqaAnalyzerResult
import com.lanlazo.facialcapture.controller.api.UserAction
import com.lanlazo.facialcapture.science.api.Frame

/**
 * Preview frames never end a manual capture: only a manually captured frame does.
 */
class ManualCaptureStrategy : CaptureStrategy {
    override fun decideAction(frame: Frame, iqaResult: IqaAnalyzerResult): UserAction = UserAction.NONE

    override fun takeFrame(): Frame? = null

    override fun reset() {
    }
}
