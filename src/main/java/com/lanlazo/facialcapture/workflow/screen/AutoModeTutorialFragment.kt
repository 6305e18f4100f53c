/*
 * Tutorial screen for automatic capture. It plays the image's frame animation and speaks the
 * tutorial text whenever it resumes. Continue replaces the content of R.id.container with a new
 * FacialCaptureFragment.
 */
package com.lanlazo.facialcapture.workflow.screen

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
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

class AutoModeTutorialFragment : Fragment(R.layout.facialcapture_fragment_auto_mode_tutorial) {

    private lateinit var workflowParamMgr: FacialCaptureWorkflowParamMgr

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val jobJsonObj: JSONObject = FacialCaptureWorkflowUtils.getJobParams(requireActivity())
        workflowParamMgr = FacialCaptureWorkflowParamMgr(jobJsonObj)

        // start the tutorial animation loop
        requireView().findViewById<AppCompatImageView>(R.id.image).drawable.run {
            // Only an AnimationDrawable is started. Any other drawable stays still, and a null
            // drawable also fails the is check, so nothing runs.
            if (this is AnimationDrawable) this.start()
        }

        requireView().findViewById<MaterialButton>(R.id.buttonContinue).setOnClickListener {
            // Continue leaves the job settings as they are, so capture starts with the same mode
            // as before.
            FragmentLoader.showScreen(
                    R.id.container,
                    parentFragmentManager,
                    FacialCaptureFragment())
        }
    }

    override fun onResume() {
        super.onResume()

        // Posted on every resume, so the tutorial narration repeats each time the user returns to
        // this screen.
        EventBus.getDefault().post(TextToSpeechEvent(R.string.facialcapture_auto_mode_tutorial_tts))
    }
}
