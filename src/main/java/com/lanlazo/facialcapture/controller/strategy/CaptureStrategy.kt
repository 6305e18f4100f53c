/*
 * The contract shared by the smile, IQA-only and manual strategies: decideAction is fed good
 * frames, takeFrame then yields the kept final frame or null, and reset clears that frame between
 * attempts.
 */
package com.lanlazo.facialcapture.controller.strategy

import com.lanlazo.facialcapture.controller.api.IqaAnalyzerResult
import com.lanlazo.facialcapture.controller.api.UserAction
import com.lanlazo.facialcapture.science.api.Frame

/**
 * Decides, for each good frame after the hold-still period, what the user must do next, and which frame
 * is final once nothing more is asked (NONE).
 */
interface CaptureStrategy {
    fun decideAction(frame: Frame, iqaResult: IqaAnalyzerResult): UserAction

    fun takeFrame(): Frame?

    fun reset()
}
