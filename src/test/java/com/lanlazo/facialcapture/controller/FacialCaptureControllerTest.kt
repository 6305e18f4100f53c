/*
 * Drives FacialCaptureController directly under Robolectric with a fake clock. Each test builds a
 * controller from a JSON settings string and a FaceAnalyzer made from the same settings, then
 * feeds it frames. Every user action, the last final result and the last error are collected from
 * the controller's three events and checked. Time never passes on its own: show sets the shared
 * `now`, which the controller reads as its clock, so delays are stepped to the exact millisecond.
 * JUnit makes a new instance for each test, so the collected state always starts empty.
 */
package com.lanlazo.facialcapture.controller

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import com.lanlazo.facialcapture.controller.api.FacialCaptureError
import com.lanlazo.facialcapture.controller.api.FacialCaptureFinalResult
import com.lanlazo.facialcapture.controller.api.UserAction
import com.lanlazo.facialcapture.controller.api.UserAction.HOLD_STILL
import com.lanlazo.facialcapture.controller.api.UserAction.MULTIPLE_FACES
import com.lanlazo.facialcapture.controller.api.UserAction.NO_FACE
import com.lanlazo.facialcapture.controller.api.UserAction.SMILE
import com.lanlazo.facialcapture.faceImage
import com.lanlazo.facialcapture.jpeg
import com.lanlazo.facialcapture.nv21
import com.lanlazo.facialcapture.science.analyzer.FaceAnalyzer
import com.lanlazo.facialcapture.science.api.DeviceDisplayInfo
import com.lanlazo.facialcapture.science.api.FaceAnalyzerResult
import com.lanlazo.facialcapture.science.api.Frame
import com.lanlazo.facialcapture.settle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FacialCaptureControllerTest {
    private var now = 0L
    private val actions = mutableListOf<UserAction>()
    private var final: FacialCaptureFinalResult? = null
    private var error: FacialCaptureError? = null

    /**
     * The clock lambda returns the field `now`, so the controller sees whatever time the last show
     * set. observeForever needs no lifecycle owner, and the observers stay attached for the life
     * of the controller.
     */
    private fun controller(settings: String): FacialCaptureController {
        val params = JSONObject(settings)
        return FacialCaptureController(params, FaceAnalyzer(params)) { now }.apply {
            analyzedFrameResultEvent.observeForever { actions += it.userAction }
            finalResultEvent.observeForever { final = it }
            errorResultEvent.observeForever { error = it }
        }
    }

    /**
     * Turns a test bitmap into NV21 bytes. The format argument only relabels those bytes, which is
     * how the error test presents NV21 data as YUV_420_888.
     */
    private fun preview(image: Bitmap, portrait: Boolean = true, format: Int = ImageFormat.NV21) =
        Frame(nv21(image), image.width, image.height, format, DeviceDisplayInfo(0, portrait, true))

    // Shows the frame at [time] and waits for its result, and for its job to end: a busy controller drops frames
    private fun FacialCaptureController.show(frame: Frame, time: Long) {
        now = time
        // The action count taken before the frame lets the first wait end on this frame's own
        // answer, not on an answer already recorded.
        val seen = actions.size
        handlePreviewFrame(frame)
        settle { actions.size > seen || final != null || error != null }
        settle(50) { false }
    }

    /**
     * The `!!` makes a missing final result fail the test with a NullPointerException rather than
     * an assertion message.
     */
    private fun decode(result: FacialCaptureFinalResult?) =
        BitmapFactory.decodeByteArray(result!!.frame.imageBytes, 0, result.frame.imageBytes.size)

    @Test
    fun iqaOnlyCaptureHoldsStillThroughTheDelayThenGivesTheScaledRotatedJpeg() {
        val controller = controller("""{"FacialCaptureAutoCaptureTrigger":"IQA_ONLY","MiSnapImageDimensionMax":32}""")
        val face = preview(faceImage())

        // The delay must be exceeded, not just reached: 6000 is exactly 1000 ms after the first
        // hold-still frame and gives no result, while 6001 gives the capture.
        controller.show(face, 5000)
        controller.show(face, 6000)
        assertNull(final)
        controller.show(face, 6001)

        // The third frame produces the final result instead of another action, so only two
        // hold-still actions are recorded.
        assertEquals(listOf(HOLD_STILL, HOLD_STILL), actions)
        // 64x48 scaled to 32x24, then turned 270 degrees for the front camera in portrait
        val image = decode(final)
        assertEquals(24 to 32, image.width to image.height)
        assertEquals(emptyList<UserAction>(), final!!.userActions)
    }

    @Test
    fun smileCaptureAsksForASmileAndGivesTheNeutralFrame() {
        val controller = controller("{}")
        val neutral = preview(faceImage(), portrait = false)

        controller.show(neutral, 0)
        // 1001 ms after the first frame the hold-still phase is over and the controller asks for a
        // smile. The smiling frame at 1100 then ends the capture.
        controller.show(neutral, 1001)
        controller.show(preview(faceImage(smile = true), portrait = false), 1100)

        assertEquals(listOf(HOLD_STILL, SMILE), actions)
        // the final JPEG is the kept neutral face, not the smiling one
        val faces = (FaceAnalyzer(JSONObject()).analyze(
            Frame(final!!.frame.imageBytes, 0, 0, ImageFormat.JPEG, neutral.deviceDisplayInfo)
        ) as FaceAnalyzerResult.Processed).faces
        // The re-analysis passes 0 for width and height and relies on the analyzer reading the
        // size from the JPEG. The cast throws if analysis returned an error instead of faces.
        assertEquals(1, faces.size)
        assertTrue(faces[0].smilingProbability < 0.5f)
    }

    @Test
    fun manualCaptureGivesTheJpegAndItsUserActions() {
        // Capture mode 1 with a 32-pixel maximum side. The picture enters through
        // handleManuallyCapturedFrame rather than the preview path, and no clock step is made.
        val controller = controller("""{"MiSnapCaptureMode":1,"MiSnapImageDimensionMax":32}""")
        val noFace = faceImage(faces = 0)

        controller.handleManuallyCapturedFrame(
            Frame(jpeg(noFace), 64, 48, ImageFormat.JPEG, DeviceDisplayInfo(180, false, false)))
        settle { final != null }

        // A manual capture still reports what it saw as its user actions, here the missing face.
        assertEquals(listOf(NO_FACE), final!!.userActions)
        // Scaled from 64x48 to 32x24 with width and height kept, unlike the portrait preview case,
        // where they swap.
        assertEquals(32 to 24, decode(final).let { it.width to it.height })
    }

    @Test
    fun aBadFrameGivesItsUserActionAndRestartsTheHoldStill() {
        val controller = controller("""{"FacialCaptureAutoCaptureTrigger":"IQA_ONLY"}""")
        val face = preview(faceImage())

        controller.show(face, 0)
        controller.show(preview(faceImage(faces = 0)), 500)
        // The frame at 1200 is more than 1000 ms after the first frame, yet it only asks to hold
        // still again, because the no-face frame at 500 restarted the wait. The two-face frame at
        // 1300 restarts it once more before 1400.
        controller.show(face, 1200)
        controller.show(preview(faceImage(faces = 2)), 1300)
        controller.show(face, 1400)

        assertEquals(listOf(HOLD_STILL, NO_FACE, HOLD_STILL, MULTIPLE_FACES, HOLD_STILL), actions)
        assertNull(final)
    }

    @Test
    fun anUnsupportedFormatIsAnErrorAndCancelStopsTheAnalysis() {
        val controller = controller("{}")

        controller.show(preview(faceImage(), format = ImageFormat.YUV_420_888), 0)
        assertEquals(FacialCaptureError.InvalidImageFormat, error)

        // The frame is handed over without waiting, so cancel arrives while it is still being
        // analyzed. Across the next 300 ms no action is emitted.
        controller.handlePreviewFrame(preview(faceImage()))
        controller.cancel()
        settle(300) { false }
        assertEquals(emptyList<UserAction>(), actions)

        // a cancelled controller takes the next frame
        controller.show(preview(faceImage()), 0)
        assertEquals(listOf(HOLD_STILL), actions)
    }
}
