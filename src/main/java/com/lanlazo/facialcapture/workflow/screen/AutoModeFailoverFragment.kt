/*
 * Offers two ways forward after automatic capture: retry as before, or switch the job to manual
 * capture and retry. Both buttons replace the content of R.id.container with a new
 * FacialCaptureFragment. The manual button first sets MiSnapCaptureMode to 1 in the job JSON and
 * writes the JSON back into the activity's intent. Each time the screen resumes, it posts a spoken
 * message on the default EventBus.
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

class AutoModeFailoverFragment : Fragment(R.layout.facialcapture_fragment_auto_mode_failover) {

    /**
     * lateinit: set in onViewCreated, so reading it before the view exists throws.
     */
    private lateinit var workflowParamMgr: FacialCaptureWorkflowParamMgr

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val jobJsonObj: JSONObject = FacialCaptureWorkflowUtils.getJobParams(requireActivity())
        workflowParamMgr = FacialCaptureWorkflowParamMgr(jobJsonObj)

        // Retry path: the job settings in the intent are left unchanged.
        requireView().findViewById<MaterialButton>(R.id.buttonAutoCapture).setOnClickListener {
            FragmentLoader.showScreen(
                    R.id.container,
                    parentFragmentManager,
                    FacialCaptureFragment())
        }

        requireView().findViewById<MaterialButton>(R.id.buttonManualCapture).setOnClickListener {
            // first, overwrite MiSnapCaptureMode in the activity's job settings
            val newSettings =
                    FacialCaptureWorkflowUtils.getJobParams(requireActivity())
            newSettings.put("MiSnapCaptureMode", 1)
            // putExtra returns the same intent. This stores the serialized JSON under JOB_SETTINGS
            // and replaces the previous string there.
            requireActivity().intent = requireActivity().intent.putExtra(
                    FacialCaptureWorkflowUtils.JOB_SETTINGS,
                    newSettings.toString())

            // now start the capture fragment in manual mode
            FragmentLoader.showScreen(
                    R.id.container,
                    parentFragmentManager,
                    FacialCaptureFragment())
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted on every resume, so the message is spoken again each time the user comes back to
        // this screen.
        EventBus.getDefault().post(TextToSpeechEvent(R.string.facialcapture_timeout_tts))
    }
}
