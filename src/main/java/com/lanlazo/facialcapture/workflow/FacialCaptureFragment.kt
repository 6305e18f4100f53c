/*
 * Drives the capture screen. It reads the job settings into three settings objects and a
 * controller, opens a camera on resume and releases it on pause, and wraps every preview image
 * (labelled NV21) or manual picture (JPEG) in a Frame for the controller. It reacts to the
 * controller's three events by updating the guidance message, finishing the activity on error, or
 * returning the final image. In auto mode a pausable timer opens the failover screen once the
 * configured timeout has run.
 */
package com.lanlazo.facialcapture.workflow

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.Bundle
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.lanlazo.facialcapture.controller.FacialCaptureController
import com.lanlazo.facialcapture.controller.api.FacialCaptureFinalResult
import com.lanlazo.facialcapture.controller.api.UserAction
import com.lanlazo.facialcapture.controller.params.FacialCaptureControllerParamMgr
import com.lanlazo.facialcapture.science.api.DeviceDisplayInfo
import com.lanlazo.facialcapture.science.api.Frame
import com.lanlazo.facialcapture.workflow.accessibility.MiSound
import com.lanlazo.facialcapture.workflow.api.FacialCaptureResult
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowApi
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowParamMgr
import com.lanlazo.facialcapture.workflow.screen.AutoModeFailoverFragment
import com.lanlazo.facialcapture.workflow.screen.AutoModeHelpFragment
import com.lanlazo.facialcapture.workflow.screen.ManualModeHelpFragment
import com.lanlazo.facialcapture.workflow.widget.CountdownTimerView
import com.lanlazo.misnap.events.TextToSpeechEvent
import com.lanlazo.misnap.params.CameraParamMgr
import org.greenrobot.eventbus.EventBus

/**
 * The capture screen: hands the front camera's frames to the controller, guides the user, and ends the
 * activity with the final result.
 */
class FacialCaptureFragment : Fragment(R.layout.facialcapture_fragment_capture) {

    private lateinit var workflowParamMgr: FacialCaptureWorkflowParamMgr
    private lateinit var controllerParamMgr: FacialCaptureControllerParamMgr
    private lateinit var cameraParamMgr: CameraParamMgr
    private lateinit var controller: FacialCaptureController
    private lateinit var preview: SurfaceView
    private lateinit var message: TextView
    private lateinit var countdownTimer: CountdownTimerView

    /**
     * Null while paused: it is set in openCamera and cleared in onPause, so the safe calls through
     * it do nothing without a camera.
     */
    private var camera: Camera? = null
    private var useFrontCamera = false

    // The user action on screen and when it was shown
    private var shownAction: UserAction? = null
    /**
     * Uptime milliseconds, compared with messageDelay in showUserAction; 0 until the first
     * message.
     */
    private var shownAtMillis = 0L

    /**
     * Started only in auto mode, but paused and resumed with the fragment in every mode.
     */
    private val timer = PausableTimer()

    // Auto capture that takes too long offers the failover screen.
    private val timeout = Runnable {
        FragmentLoader.showScreen(R.id.container, parentFragmentManager, AutoModeFailoverFragment())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All settings objects read the same job JSON, so one intent extra configures the
        // workflow, the controller and the camera.
        val jobJsonObj = FacialCaptureWorkflowUtils.getJobParams(requireActivity())
        workflowParamMgr = FacialCaptureWorkflowParamMgr(jobJsonObj)
        controllerParamMgr = FacialCaptureControllerParamMgr(jobJsonObj)
        cameraParamMgr = CameraParamMgr(jobJsonObj)
        controller = FacialCaptureController(jobJsonObj)

        preview = view.findViewById(R.id.preview)
        message = view.findViewById(R.id.message)
        // The countdown runs over the hold-still period.
        countdownTimer = view.findViewById(R.id.countdownTimer)
        // triggerDelay is a Long of milliseconds, narrowed to Int here; the default is 1000.
        countdownTimer.setTime(controllerParamMgr.triggerDelay.toInt())

        // Surface creation calls showPreview in case the camera was opened first. Changes and
        // destruction are ignored, because the camera is released in onPause instead.
        preview.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = showPreview()

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })

        view.findViewById<MaterialButton>(R.id.buttonHelp).setOnClickListener {
            FragmentLoader.showScreen(
                    R.id.container,
                    parentFragmentManager,
                    if (cameraParamMgr.isCurrentModeVideo) AutoModeHelpFragment() else ManualModeHelpFragment())
        }

        view.findViewById<MaterialButton>(R.id.buttonCapture).run {
            // Manual mode only; auto mode ends through the controller's final result event.
            visibility = if (cameraParamMgr.isCurrentModeVideo) View.GONE else View.VISIBLE
            setOnClickListener { takePicture() }
        }

        controller.analyzedFrameResultEvent.observe(viewLifecycleOwner) { showUserAction(it.userAction) }
        // Any error finishes the activity without setting a result.
        controller.errorResultEvent.observe(viewLifecycleOwner) { requireActivity().finish() }
        controller.finalResultEvent.observe(viewLifecycleOwner, ::finishWithResult)

        if (cameraParamMgr.isCurrentModeVideo) {
            // The failover timeout runs only in auto mode, and workflowParamMgr.timeout defaults
            // to 15000 ms.
            timer.start(timeout, workflowParamMgr.timeout)
        }
    }

    override fun onResume() {
        super.onResume()
        openCamera()
        timer.resume(timeout)
    }

    override fun onPause() {
        timer.pause(timeout)
        camera?.run {
            // The preview callback is cleared before release, so no frame reaches the controller
            // from a released camera.
            setPreviewCallback(null)
            release()
        }
        // Null makes showPreview and takePicture do nothing until the next openCamera.
        camera = null
        super.onPause()
    }

    override fun onDestroyView() {
        // The timers and the controller stop together with the view whose observers and widgets
        // they update.
        timer.cancelAll()
        controller.cancel()
        super.onDestroyView()
    }

    private fun openCamera() {
        // The front camera, or the first one on a device without
        val frontCameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { isFrontCamera(it) }
        // When no camera is front-facing, camera 0 is opened and every frame's DeviceDisplayInfo
        // reports a back camera.
        useFrontCamera = frontCameraId != null

        camera = Camera.open(frontCameraId ?: 0).apply {
            // Read once when the camera opens, so every preview Frame carries these dimensions; an
            // NV21 buffer of w by h holds w*h*3/2 bytes.
            val size = parameters.previewSize
            setPreviewCallback { data, _ ->
                controller.handlePreviewFrame(
                        Frame(data, size.width, size.height, ImageFormat.NV21, deviceDisplayInfo()))
            }
        }
        showPreview()
    }

    private fun isFrontCamera(cameraId: Int): Boolean {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    // The preview starts once the surface is there: here, or when it is created.
    private fun showPreview() {
        val holder = preview.holder
        // Needs both a valid surface and an open camera. If either is missing this is a no-op, and
        // the later event repeats the call.
        if (holder.surface?.isValid == true) {
            camera?.run {
                setPreviewDisplay(holder)
                startPreview()
            }
        }
    }

    private fun takePicture() {
        camera?.run {
            // pictureSize, not previewSize, gives the manual JPEG's dimensions; only the JPEG
            // callback is passed.
            val size = parameters.pictureSize
            takePicture(null, null) { data, _ ->
                controller.handleManuallyCapturedFrame(
                        Frame(data, size.width, size.height, ImageFormat.JPEG, deviceDisplayInfo()))
            }
        }
    }

    /**
     * Built fresh for every frame, so a rotation change shows up in the next frame. For example,
     * ROTATION_270 reports 270, which Utils.needToRotateFrameBy180Degrees treats as upside down.
     */
    private fun deviceDisplayInfo(): DeviceDisplayInfo {
        @Suppress("DEPRECATION")
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        return DeviceDisplayInfo(
                // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
                rotation * 90,
                resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT,
                useFrontCamera)
    }

    private fun showUserAction(action: UserAction) {
        // uptimeMillis is monotonic, so a wall-clock change cannot shorten or stretch the message
        // delay.
        val now = SystemClock.uptimeMillis()
        // The message changes at most once per message delay; later frames ask again.
        if (action == shownAction || (shownAction != null && now - shownAtMillis < workflowParamMgr.messageDelay)) {
            return
        }
        // The first message always shows, because shownAction starts null. For example, with
        // messageDelay 500, HOLD_STILL shown at 1000 blocks SMILE at 1300, and a frame at 1500
        // shows SMILE.
        shownAction = action
        shownAtMillis = now

        // The when covers every UserAction, so a new action fails to compile until it has a
        // message.
        val messageId = when (action) {
            UserAction.NONE -> R.string.facialcapture_message_none
            UserAction.HOLD_STILL -> R.string.facialcapture_message_hold_still
            UserAction.SMILE -> R.string.facialcapture_message_smile
            UserAction.NO_FACE -> R.string.facialcapture_message_no_face
            UserAction.MULTIPLE_FACES -> R.string.facialcapture_message_multiple_faces
        }
        message.setText(messageId)
        // The resource id is posted on the default EventBus, so speech follows exactly the
        // messages shown.
        EventBus.getDefault().post(TextToSpeechEvent(messageId))

        // Same-action calls return early, so the countdown starts only on a change to HOLD_STILL.
        // Any other action, or a disabled timer, resets it.
        if (action == UserAction.HOLD_STILL && workflowParamMgr.showCountdownTimer) {
            countdownTimer.start()
        } else {
            countdownTimer.reset()
        }
    }

    private fun finishWithResult(result: FacialCaptureFinalResult) {
        // Cancelled first, so the failover timeout cannot fire after the result is set.
        timer.cancelAll()
        MiSound.playCameraSound(requireContext())
        MiSound.vibrate(requireContext())

        // How the image was taken
        val resultCode = if (cameraParamMgr.isCurrentModeVideo) controllerParamMgr.autoCaptureTrigger.name else "MANUAL"
        // Auto mode with the default trigger reports "SMILE" and manual mode reports "MANUAL"; the
        // user actions go out as enum names.
        val captureResult = FacialCaptureResult(result.frame.imageBytes, resultCode, result.userActions.map { it.name })

        requireActivity().run {
            setResult(Activity.RESULT_OK, Intent().putExtra(FacialCaptureWorkflowApi.FACIAL_CAPTURE_RESULT, captureResult))
            finish()
        }
    }
}
