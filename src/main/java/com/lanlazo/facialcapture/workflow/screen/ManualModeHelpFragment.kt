/*
 * Help screen for manual capture. It speaks the manual help text on each resume through the
 * default EventBus. Continue replaces the content of R.id.container with a new
 * FacialCaptureFragment and leaves the job settings unchanged.
 */
package com.lanlazo.facialcapture.workflow.screen

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.lanlazo.facialcapture.workflow.FacialCaptureFragment
import com.lanlazo.facialcapture.workflow.FacialCaptureWorkflowUtils
import com.lanlazo.facialcapture.workflow.FragmentLoader
import com.lanlazo.facialcapture.workflow.R
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowParamMgr
import com.lanlazo.misnap.events.TextToSpeechEvent
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class ManualModeHelpFragment : Fragment(R.layout.facialcapture_fragment_manual_mode_help) {

    private lateinit var workflowParamMgr: FacialCaptureWorkflowParamMgr

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val jobJsonObj: JSONObject = FacialCaptureWorkflowUtils.getJobParams(requireActivity())
        // Built from the activity's job JSON each time the view is created.
        workflowParamMgr = FacialCaptureWorkflowParamMgr(jobJsonObj)

        requireView().findViewById<MaterialButton>(R.id.buttonContinue).setOnClickListener {
            FragmentLoader.showScreen(
                    R.id.container,
                    parentFragmentManager,
                    FacialCaptureFragment())
        }
    }

    override fun onResume() {
        super.onResume()

        // Posted on every resume, not once, so returning to this screen speaks the help again.
        EventBus.getDefault().post(TextToSpeechEvent(R.string.facialcapture_manual_mode_help_tts))
    }
}
