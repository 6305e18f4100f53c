/*
 * Reads four workflow settings from the job JSON, under the keys named in
 * FacialCaptureWorkflowApi. Each setting has a default used when its key is absent.
 */
package com.lanlazo.facialcapture.workflow.params

import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowApi.Companion.FacialCaptureWorkflowMessageDelay
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowApi.Companion.FacialCaptureWorkflowShowCountdownTimer
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowApi.Companion.FacialCaptureWorkflowShowTutorialScreen
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowApi.Companion.FacialCaptureWorkflowTimeout
import org.json.JSONObject

/**
 * The workflow's settings, read from the job settings.
 */
class FacialCaptureWorkflowParamMgr(params: JSONObject) {

    // Milliseconds between two changes of the guidance message, at least
    val messageDelay: Long = params.optLong(FacialCaptureWorkflowMessageDelay, 500L)

    // Milliseconds of auto capture before the failover screen
    val timeout: Long = params.optLong(FacialCaptureWorkflowTimeout, 15000L)

    /**
     * FacialCaptureWorkflowActivity also requires auto mode before showing the tutorial.
     */
    val showTutorialScreen: Boolean = params.optBoolean(FacialCaptureWorkflowShowTutorialScreen, true)

    /**
     * When false, HOLD_STILL leaves the countdown reset instead of starting it.
     */
    val showCountdownTimer: Boolean = params.optBoolean(FacialCaptureWorkflowShowCountdownTimer, true)
}
