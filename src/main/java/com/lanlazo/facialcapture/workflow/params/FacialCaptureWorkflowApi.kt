package com.lanlazo.facialcapture.workflow.params

/**
 * The api for the Facial Capture Workflow.
 */
class FacialCaptureWorkflowApi private constructor() {

    /**
     * Each key's value is its own name, so changing a value changes the key callers must supply.
     */
    companion object {

     // Params

        const val FacialCaptureWorkflowMessageDelay = "FacialCaptureWorkflowMessageDelay"

        const val FacialCaptureWorkflowTimeout = "FacialCaptureWorkflowTimeout"

        /** Enable or Disable the tutorial screen. */
        const val FacialCaptureWorkflowShowTutorialScreen = "FacialCaptureWorkflowShowTutorialScreen"

        /** Enable or Disable the countdown timer. */
        const val FacialCaptureWorkflowShowCountdownTimer = "FacialCaptureWorkflowShowCountdownTimer"

        /** Enable or Disable the manual review screen. */
        const val FacialCaptureWorkflowShowManualReviewScreen = "FacialCaptureWorkflowShowManualReviewScreen"

        /** The manual review screen back button behavior. */
        const val FacialCaptureManualReviewBackButtonBehavior = "FacialCaptureManualReviewBackButtonBehavior"

        /** The style of the countdown timer. */
        const val FacialCaptureCountdownTimerStyle = "FacialCaptureCountdownTimerStyle"


     // Results

        /** Key of the facial capture result. */
        const val FACIAL_CAPTURE_RESULT = "FACIAL_CAPTURE_RESULT"
    }
}
