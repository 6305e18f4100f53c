/*
 * Turns camera frames into face-capture results: each frame is analyzed on the IO dispatcher,
 * scored against the IQA checks, and the outcome is posted on Main to one of three LiveData
 * streams. Preview frames drive a NONE→RUNNING→COMPLETE state machine. The user is told to hold
 * still until good frames have lasted past the trigger delay, and then the capture strategy
 * decides when a frame is final. Manually captured frames skip the state machine and emit a final
 * result whether analysis succeeds or fails. The job, finished, controllerState,
 * runningSinceMillis and lastUserAction fields carry state between frames, so preview frames are
 * dropped while a job is active or after the final result.
 */
package com.lanlazo.facialcapture.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanlazo.facialcapture.controller.api.AutoCaptureTrigger
import com.lanlazo.facialcapture.controller.api.FacialCaptureError
import com.lanlazo.facialcapture.controller.api.FacialCaptureFinalResult
import com.lanlazo.facialcapture.controller.api.FacialCaptureUiResult
import com.lanlazo.facialcapture.controller.api.IqaAnalyzerResult
import com.lanlazo.facialcapture.controller.api.IqaCheck
import com.lanlazo.facialcapture.controller.api.UserAction
import com.lanlazo.facialcapture.controller.api.UserAction.HOLD_STILL
import com.lanlazo.facialcapture.controller.strategy.CaptureStrategy
import com.lanlazo.facialcapture.controller.strategy.IqaOnlyCaptureStrategy
import com.lanlazo.facialcapture.controller.strategy.ManualCaptureStrategy
import com.lanlazo.facialcapture.controller.strategy.SmileCaptureStrategy
import com.lanlazo.facialcapture.controller.params.FacialCaptureControllerParamMgr
import com.lanlazo.facialcapture.science.analyzer.FaceAnalyzer
import com.lanlazo.facialcapture.science.api.FaceAnalyzerError
import com.lanlazo.facialcapture.science.api.FaceAnalyzerResult
import com.lanlazo.facialcapture.science.api.Frame
import com.lanlazo.imaging.JPEGProcessor
import com.lanlazo.misnap.mibidata.MibiData
import com.lanlazo.misnap.params.CameraParamMgr
import com.lanlazo.misnap.utils.Utils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Interface to FacialCapture.
 * This class lets client pass frames detected by Camera API to FacialCapture.
 * FacialCapture will provide results back through live data.
 * All live data emission is done on main thread so observe it from main thread.
 */
class FacialCaptureController internal constructor(
        params: JSONObject,
        private val faceAnalyzer: FaceAnalyzer,
        private val currentTime: () -> Long = { System.currentTimeMillis() }
) {

    // Builds the analyzer from the same params and keeps the wall-clock default for currentTime;
    // the primary constructor lets an analyzer and clock be injected instead.
    constructor(params: JSONObject) : this(params, FaceAnalyzer(params))

    // NONE means no good frame is pending. RUNNING means good frames have been seen since
    // runningSinceMillis. COMPLETE means the trigger delay has passed. Any bad preview frame
    // returns the state to NONE.
    internal enum class ControllerState {
        NONE,
        RUNNING,
        COMPLETE
    }

    // Job on which the frame processing happens
    private var job: Job? = null

    // Whether the final result has already been emitted
    @Volatile
    private var finished: Boolean = false

    // To start and complete HOLD_STILL state
    private var runningSinceMillis = 0L

    // The image information
    private val cameraParamMgr = CameraParamMgr(params)

    // The FacialCapture configuration
    private val paramMgr = FacialCaptureControllerParamMgr(params)

    // The capture strategy - single frame or multiple frame
    private val captureStrategy: CaptureStrategy =
        when {
            // Single frame strategy
            !cameraParamMgr.isCurrentModeVideo -> {
                // When the camera is not in video mode, the manual strategy is chosen whatever
                // autoCaptureTrigger says; the event records which trigger was picked.
                MibiData.getInstance().addUXPEvent("FTT", "MANUAL")

                ManualCaptureStrategy()
            }

            // Multi frame strategy
            paramMgr.autoCaptureTrigger == AutoCaptureTrigger.SMILE -> {
                MibiData.getInstance().addUXPEvent("FTT", "SMILE")

                SmileCaptureStrategy()
            }

            // IQA_ONLY is only reached in video mode; the SMILE branch above is tested first.
            paramMgr.autoCaptureTrigger == AutoCaptureTrigger.IQA_ONLY -> {
                MibiData.getInstance().addUXPEvent("FTT", "IQA_ONLY")

                IqaOnlyCaptureStrategy()
            }

            else -> {
                // In video mode, any trigger other than SMILE or IQA_ONLY makes construction
                // throw, so no controller exists for it.
                throw UnsupportedOperationException()
            }
        }

    // The IQA checks for preview frames. We add the FACEPRESENT and SINGLEFACE checks by default.
    private val iqaChecks: List<IqaCheck> =
            paramMgr
                    .iqaChecks
                    .let { ArrayList(it) }
                    .apply {
                        // Both inserts go to index 0, so FACE_PRESENT ends up ahead of
                        // SINGLE_FACE; for example, configured [X] becomes [FACE_PRESENT,
                        // SINGLE_FACE, X]. Checks that are already configured keep their
                        // positions.
                        if (!contains(IqaCheck.SINGLE_FACE)) {
                            add(0, IqaCheck.SINGLE_FACE)
                        }

                        // Checked after SINGLE_FACE so that, when both are missing, this insert
                        // lands in front of it.
                        if (!contains(IqaCheck.FACE_PRESENT)) {
                            add(0, IqaCheck.FACE_PRESENT)
                        }
                    }
                    .toList()

    // Result of any erros encountered during running
    private val errorResult = MutableLiveData<FacialCaptureError>()

    // Result of the preview frames analyzed
    private val analyzedFrameResult = MutableLiveData<FacialCaptureUiResult>()

    // Result of the overall task completion
    private val finalResult = MutableLiveData<FacialCaptureFinalResult>()

    // The last action written to the FCR event; logUxpEvent compares against it to skip repeats.
    // It is never reset when the state machine goes back to NONE.
    private var lastUserAction: UserAction = UserAction.NONE

    // The controller state
    private var controllerState: ControllerState = ControllerState.NONE

    // Live data on which the error is posted
    val errorResultEvent: LiveData<FacialCaptureError>
        get() = errorResult

    // Live data on which the frame processing result is posted
    val analyzedFrameResultEvent: LiveData<FacialCaptureUiResult>
        get() = analyzedFrameResult

    // Live data on which the final captured frame is posted
    val finalResultEvent: LiveData<FacialCaptureFinalResult>
        get() = finalResult

    // Checks if the controller is working on something currently
    private fun isBusy(): Boolean {
        // Counting finished as busy makes every later preview frame a no-op once a final result
        // has gone out; cancel() never resets finished. A cancelled job counts until it has
        // finished, as a blocking analysis runs on after cancel.
        return job?.isCompleted == false || finished
    }

    // Cancels the processing or any work in the controller
    fun cancel() {
        // Only the job is cancelled; finished and controllerState are left as they are, so a
        // finished controller stays finished.
        if (isBusy()) {
            job?.cancel()
        }
    }

    /**
     * Handle frame from manual camera
     * @param frame Frame
     */
    fun handleManuallyCapturedFrame(frame: Frame) {
        // Any running preview or manual job is cancelled first, so the manual frame takes over
        // from it.
        cancel()

        // Each call launches in a fresh MainScope, and the returned job replaces the field that
        // isBusy() reads.
        job = MainScope().launch {
            handleManuallyCapturedFrame(IO, frame)
        }
    }

    /**
     * Handle frames from manual camera
     * @param dispatcher CoroutineDispatcher
     * @param frame Frame
     */
    internal suspend fun handleManuallyCapturedFrame(dispatcher: CoroutineDispatcher, frame: Frame) {
        withContext(dispatcher) {
            // Analysis results other than Processed and Error are not handled, because the when
            // covers only these two.
            when (val result = faceAnalyzer.analyze(frame)) {
                is FaceAnalyzerResult.Processed -> {
                    // The IQA user actions are attached to the final result whether the quality is
                    // good or bad; the state machine is not consulted.
                    val iqaResult = IqaAnalyzer(result, iqaChecks).analyze()

                    emitFinalResult(
                        processManualFrame(frame),
                        iqaResult.userActions
                    )
                }

                is FaceAnalyzerResult.Error -> {
                    // If analysis fails, the frame is still finalized, but with no user actions.
                    emitFinalResult(processManualFrame(frame))
                }
            }
        }
    }

    /**
     * Handle frame from preview stream
     * @param frame Frame
     */
    fun handlePreviewFrame(frame: Frame) {
        // Frames that arrive while busy are discarded rather than queued, so at most one preview
        // frame is being analyzed at a time.
        if (isBusy()) {
            return
        }

        job = MainScope().launch {
            handlePreviewFrame(IO, frame)
        }
    }

    /**
     * Handle frames from preview stream
     * @param dispatcher CoroutineDispatcher
     */
    internal suspend fun handlePreviewFrame(dispatcher: CoroutineDispatcher, frame: Frame) {
        // The analysis runs on the given dispatcher; emits switch back to Main themselves.
        withContext(dispatcher) {
            when (val result = faceAnalyzer.analyze(frame)) {
                is FaceAnalyzerResult.Processed -> {
                    handleProcessedFrame(result, frame)
                }

                is FaceAnalyzerResult.Error -> {
                    handleAnalyzerError(result)
                }
            }
        }
    }

    // The rotation angle comes from the frame's camera rotation, orientation and camera-facing
    // flags. Width, height, format and display info are copied unchanged from the input frame.
    private fun processManualFrame(finalFrame: Frame): Frame {

        // Re-encode the captured image bytes as the final JPEG
        val bytes = JPEGProcessor.getFinalJpegFromManuallyCapturedFrame(
            finalFrame.imageBytes,
            cameraParamMgr.imageQuality,
            cameraParamMgr.imageDimensionMax,
            JPEGProcessor.getRotationAngle(
                Utils.needToRotateFrameBy180Degrees(finalFrame.deviceDisplayInfo.cameraRotationDegrees),
                finalFrame.deviceDisplayInfo.usePortraitOrientation,
                finalFrame.deviceDisplayInfo.useFrontCamera
            )
        )

        return Frame(
            bytes,
            finalFrame.width,
            finalFrame.height,
            finalFrame.imageFormat,
            finalFrame.deviceDisplayInfo
        )
    }

    // Unlike the manual path, the raw preview bytes need the frame's width and height for
    // encoding.
    private fun processPreviewFrame(finalFrame: Frame): Frame {

        // Encode the raw preview frame as the final JPEG
        val bytes = JPEGProcessor.getFinalJpegFromPreviewFrame(
            finalFrame.imageBytes,
            finalFrame.width,
            finalFrame.height,
            cameraParamMgr.imageQuality,
            cameraParamMgr.imageDimensionMax,
            JPEGProcessor.getRotationAngle(
                Utils.needToRotateFrameBy180Degrees(finalFrame.deviceDisplayInfo.cameraRotationDegrees),
                finalFrame.deviceDisplayInfo.usePortraitOrientation,
                finalFrame.deviceDisplayInfo.useFrontCamera
            )
        )

        return Frame(
            bytes,
            finalFrame.width,
            finalFrame.height,
            finalFrame.imageFormat,
            finalFrame.deviceDisplayInfo
        )
    }

    // LiveData.value may only be set on the main thread, hence the switch to Main.
    private suspend fun emitError(error: FacialCaptureError) {
        withContext(Main) {
            errorResult.value = error
        }
    }

    private suspend fun emitUiResult(result: FacialCaptureUiResult) {
        withContext(Main) {
            analyzedFrameResult.value = result
        }
    }

    // finished is set on Main before the value is posted, so any handlePreviewFrame call
    // afterwards sees isBusy() as true.
    private suspend fun emitFinalResult(frame: Frame, userActions: List<UserAction> = emptyList()) {
        withContext(Main) {
            finished = true

            MibiData.getInstance().addUXPEvent("FFF")

            finalResult.value = FacialCaptureFinalResult(frame, userActions)
        }
    }

    // InvalidImageFormat keeps its own error type. The other four analyzer errors all collapse to
    // AnalyzerError and differ only in the event code that is logged.
    private suspend fun handleAnalyzerError(result: FaceAnalyzerResult.Error) {
        emitError(
                when (result.error) {
                    FaceAnalyzerError.InvalidImageFormat -> {
                        MibiData.getInstance().addUXPEvent("FIE")
                        FacialCaptureError.InvalidImageFormat
                    }

                    FaceAnalyzerError.AnalyzerInitialization -> {
                        MibiData.getInstance().addUXPEvent("FNE")
                        FacialCaptureError.AnalyzerError
                    }

                    FaceAnalyzerError.AnalyzerExecution -> {
                        MibiData.getInstance().addUXPEvent("FEE")
                        FacialCaptureError.AnalyzerError
                    }

                    FaceAnalyzerError.AnalyzerInterruption -> {
                        MibiData.getInstance().addUXPEvent("FTE")
                        FacialCaptureError.AnalyzerError
                    }

                    FaceAnalyzerError.AnalyzerProcessing -> {
                        MibiData.getInstance().addUXPEvent("FPE")
                        FacialCaptureError.AnalyzerError
                    }
                }
        )
    }

    // uxp gathers this frame's IQA outcome (FIS) and chosen action (FUA) for a single FCR event.
    private suspend fun handleProcessedFrame(result: FaceAnalyzerResult.Processed, frame: Frame) {
        val uxp = JSONObject()

        val iqaResult = IqaAnalyzer(result, iqaChecks).analyze()

        uxp.put(
            "FIS",
            when (iqaResult.quality) {
                IqaAnalyzerResult.Quality.FRAME_GOOD -> {
                    "IQA_GOOD"
                }
                IqaAnalyzerResult.Quality.FRAME_BAD -> {
                    "IQA_BAD"
                }
            }
        )

        // Only good frames advance the state machine; a bad frame at any stage sends it back to
        // NONE.
        if (iqaResult.quality == IqaAnalyzerResult.Quality.FRAME_GOOD) {
            when (controllerState) {
                ControllerState.NONE -> {
                    controllerState = ControllerState.RUNNING

                    // The hold-still period starts here and is measured from the first good frame
                    // in the run.
                    runningSinceMillis = currentTime()

                    emitHoldStill(result, uxp)
                }

                ControllerState.RUNNING -> {
                    // Strict comparison: with triggerDelay 1000 and a start at 5000, frames at
                    // 5800 and 6000 still get HOLD_STILL, and the frame at 6001 moves the state to
                    // COMPLETE and reaches the strategy.
                    if (currentTime() > runningSinceMillis + paramMgr.triggerDelay) {
                        controllerState = ControllerState.COMPLETE

                        handleIqaResult(frame, result, iqaResult, uxp)
                    } else {
                        emitHoldStill(result, uxp)
                    }
                }

                // Once COMPLETE, each further good frame goes straight to the strategy without
                // another hold-still period.
                ControllerState.COMPLETE -> {
                    handleIqaResult(frame, result, iqaResult, uxp)
                }
            }
        } else {
            // Resetting the clock and the strategy means the next good frame starts a new full
            // delay.
            controllerState = ControllerState.NONE
            runningSinceMillis = 0L

            // Clears whatever the strategy has built up, so a capture cannot mix frames from
            // before and after a bad frame.
            captureStrategy.reset()

            // Only the first IQA action is shown; an empty list falls back to NONE.
            val nextAction = iqaResult.userActions.firstOrNull() ?: UserAction.NONE

            emitUiResult(
                FacialCaptureUiResult(
                    result.scaledFaceBox,
                    nextAction
                )
            )

            uxp.put("FUA", nextAction)

            logUxpEvent(uxp, nextAction)
        }
    }

    private suspend fun emitHoldStill(result: FaceAnalyzerResult.Processed, uxp: JSONObject) {
        emitUiResult(
            FacialCaptureUiResult(
                result.scaledFaceBox,
                HOLD_STILL
            )
        )
        uxp.put("FUA", HOLD_STILL)
        logUxpEvent(uxp, HOLD_STILL)
    }

    private suspend fun handleIqaResult(
        frame: Frame,
        result: FaceAnalyzerResult.Processed,
        iqaResult: IqaAnalyzerResult,
        uxp: JSONObject
    ) {
        // NONE from the strategy means it is ready for capture; any other action is sent to the UI
        // as guidance.
        val action = captureStrategy.decideAction(frame, iqaResult)

        if (action == UserAction.NONE) {
            // takeFrame may return null, in which case nothing is emitted and the next preview
            // frame is handled as usual.
            captureStrategy
                .takeFrame()
                ?.let {
                    emitFinalResult(processPreviewFrame(it))
                }

        } else {
            emitUiResult(
                FacialCaptureUiResult(
                    result.scaledFaceBox,
                    action
                )
            )
        }

        // FUA is recorded even when a final result was emitted, and NONE is logged in that case.
        uxp.put("FUA", action)

        logUxpEvent(uxp, action)
    }

    private fun logUxpEvent(uxp: JSONObject, newUserAction: UserAction) {
        // Consecutive frames with the same action log only once; for example, ten HOLD_STILL
        // frames in a row produce a single FCR event. Every uxp passed in already holds FIS, so
        // the length test passes for these callers.
        if (uxp.length() > 0 && newUserAction != lastUserAction) {
            MibiData.getInstance().addUXPEvent("FCR", uxp.toString())

            lastUserAction = newUserAction
        }
    }
}
