/*
 * Hosts the capture workflow in one container. On a fresh start it picks either the auto-mode
 * tutorial or the capture screen from the job settings. When TalkBack is on, it keeps a
 * MiSnapAccessibility for the activity's lifetime and shuts it down in onDestroy.
 */
package com.lanlazo.facialcapture.workflow

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanlazo.facialcapture.workflow.accessibility.MiSnapAccessibility
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowParamMgr
import com.lanlazo.facialcapture.workflow.screen.AutoModeTutorialFragment
import com.lanlazo.misnap.params.CameraParamMgr

/**
 * Runs the capture workflow with the job settings of its intent, and ends with RESULT_OK and a
 * FacialCaptureResult under FacialCaptureWorkflowApi.FACIAL_CAPTURE_RESULT.
 */
class FacialCaptureWorkflowActivity : AppCompatActivity(R.layout.facialcapture_activity_workflow) {

    /**
     * Null unless TalkBack was on at creation; onDestroy reaches it through a safe call.
     */
    private var miSnapAccessibility: MiSnapAccessibility? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (MiSnapAccessibility.isTalkbackEnabled(this)) {
            miSnapAccessibility = MiSnapAccessibility(this)
        }

        // The fragment manager restores the shown screen itself.
        if (savedInstanceState == null) {
            val jobJsonObj = FacialCaptureWorkflowUtils.getJobParams(this)
            // The tutorial is for auto capture only.
            val showTutorial = CameraParamMgr(jobJsonObj).isCurrentModeVideo &&
                    FacialCaptureWorkflowParamMgr(jobJsonObj).showTutorialScreen

            // Manual mode, or a disabled tutorial, goes straight to the capture screen.
            FragmentLoader.showScreen(
                    R.id.container,
                    supportFragmentManager,
                    if (showTutorial) AutoModeTutorialFragment() else FacialCaptureFragment())
        }
    }

    override fun onDestroy() {
        miSnapAccessibility?.shutdown()
        super.onDestroy()
    }
}
