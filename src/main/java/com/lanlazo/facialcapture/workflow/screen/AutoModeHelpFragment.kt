/*
 * Help screen for automatic capture. Continue goes back to a new FacialCaptureFragment, and Cancel
 * ends the whole workflow. Both parameter managers are built from the same job JSON that the
 * activity supplies. The controller manager's auto capture trigger decides which spoken help is
 * posted on the default EventBus at each resume.
 */
package com.lanlazo.facialcapture.workflow.screen

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.lanlazo.facialcapture.controller.api.AutoCaptureTrigger
import com.lanlazo.facialcapture.controller.params.FacialCaptureControllerParamMgr
import com.lanlazo.facialcapture.workflow.FacialCaptureFragment
import com.lanlazo.facialcapture.workflow.FacialCaptureWorkflowUtils
import com.lanlazo.facialcapture.workflow.FragmentLoader
import com.lanlazo.facialcapture.workflow.R
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowParamMgr
import com.lanlazo.misnap.events.ShutdownEvent
import com.lanlazo.misnap.events.TextToSpeechEvent
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class AutoModeHelpFragment : Fragment(R.layout.facialcapture_fragment_auto_mode_help) {
    private lateinit var workflowParamMgr: FacialCaptureWorkflowParamMgr
    /**
     * lateinit: onViewCreated sets it, and the fragment lifecycle runs that before onResume reads
     * the trigger.
     */
    private lateinit var controllerParamMgr: FacialCaptureControllerParamMgr

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val jobJsonObj: JSONObject = FacialCaptureWorkflowUtils.getJobParams(requireActivity())
        workflowParamMgr = FacialCaptureWorkflowParamMgr(jobJsonObj)
        controllerParamMgr = FacialCaptureControllerParamMgr(jobJsonObj)

        requireView().findViewById<MaterialButton>(R.id.buttonContinue).setOnClickListener {
            FragmentLoader.showScreen(
                    R.id.container,
                    parentFragmentManager,
                    FacialCaptureFragment())
        }

        requireView().findViewById<MaterialButton>(R.id.button_cancel).setOnClickListener {
            // Cancel does three steps in order: it clears the overlays, posts ShutdownEvent(4),
            // then finishes the activity. activity?.finish() does nothing if the fragment is no
            // longer attached.
            FragmentLoader.removeOverlays(parentFragmentManager)

            EventBus.getDefault().post(ShutdownEvent(4))
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // pick the spoken help based on the auto capture trigger
        val help = when (controllerParamMgr.autoCaptureTrigger) {
            // Only IQA_ONLY gets its own help text. Every other trigger value gets the smile help
            // text.
            AutoCaptureTrigger.IQA_ONLY -> R.string.facialcapture_auto_mode_help_iqa_only_tts
            else -> R.string.facialcapture_auto_mode_help_smile_tts
        }

        EventBus.getDefault().post(TextToSpeechEvent(help))
    }
}
