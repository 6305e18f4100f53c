/*
 * Tests the capture rules without a camera. They cover the IQA checks on hand-made face lists, the
 * smile strategy's frame keeping across a smile, a neutral frame and reset, and the JPEG rotation
 * angles and size of an NV21 preview frame.
 */
package com.lanlazo.facialcapture.controller

import android.graphics.ImageFormat
import android.graphics.Rect
import com.lanlazo.facialcapture.controller.api.IqaAnalyzerResult
import com.lanlazo.facialcapture.controller.api.IqaAnalyzerResult.Quality.FRAME_BAD
import com.lanlazo.facialcapture.controller.api.IqaAnalyzerResult.Quality.FRAME_GOOD
import com.lanlazo.facialcapture.controller.api.IqaCheck
import com.lanlazo.facialcapture.controller.api.UserAction.MULTIPLE_FACES
import com.lanlazo.facialcapture.controller.api.UserAction.NONE
import com.lanlazo.facialcapture.controller.api.UserAction.NO_FACE
import com.lanlazo.facialcapture.controller.api.UserAction.SMILE
import com.lanlazo.facialcapture.controller.strategy.SmileCaptureStrategy
import com.lanlazo.facialcapture.faceImage
import com.lanlazo.facialcapture.nv21
import com.lanlazo.facialcapture.science.api.DeviceDisplayInfo
import com.lanlazo.facialcapture.science.api.Face
import com.lanlazo.facialcapture.science.api.FaceAnalyzerResult
import com.lanlazo.facialcapture.science.api.Frame
import com.lanlazo.imaging.JPEGProcessor
import com.lanlazo.misnap.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.graphics.BitmapFactory

@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest {
    private val neutral = Face(Rect(0, 0, 10, 10), 0.1f)
    /**
     * 0.5 sits exactly on the smile threshold, so this face tests the inclusive comparison.
     */
    private val smiling = Face(Rect(0, 0, 10, 10), 0.5f)

    /**
     * Each call builds a new Frame, so assertSame can tell which frame was kept.
     */
    private fun frame() = Frame(ByteArray(0), 1, 1, ImageFormat.NV21, DeviceDisplayInfo(0, true, true))

    /**
     * Both checks run by default, and the faces go through with no scaled box.
     */
    private fun iqa(vararg faces: Face, checks: List<IqaCheck> = listOf(IqaCheck.FACE_PRESENT, IqaCheck.SINGLE_FACE)) =
        IqaAnalyzer(FaceAnalyzerResult.Processed(faces.toList(), null), checks).analyze()

    @Test
    fun iqaChecksFailOnlyForTheirOwnFault() {
        // With no faces, only FACE_PRESENT fails and the result's face list is empty.
        assertEquals(IqaAnalyzerResult(FRAME_BAD, listOf(NO_FACE), emptyList()), iqa())
        assertEquals(listOf(MULTIPLE_FACES), iqa(neutral, neutral).userActions)
        assertEquals(FRAME_GOOD, iqa(neutral).quality)
        // Without FACE_PRESENT an empty frame is good, because SINGLE_FACE fails only above one
        // face.
        assertEquals(FRAME_GOOD, iqa(checks = listOf(IqaCheck.SINGLE_FACE)).quality)
    }

    @Test
    fun smileStrategyEndsOnlyWithANeutralFrameKeptSinceReset() {
        val strategy = SmileCaptureStrategy()
        val first = frame()

        // A smile before any neutral frame answers NONE, yet takeFrame stays null.
        assertEquals(NONE, strategy.decideAction(frame(), iqa(smiling)))
        assertNull(strategy.takeFrame())
        assertEquals(SMILE, strategy.decideAction(first, iqa(neutral)))
        assertEquals(NONE, strategy.decideAction(frame(), iqa(smiling)))
        // The kept neutral frame is returned, not the smiling one.
        assertSame(first, strategy.takeFrame())
        strategy.reset()
        assertNull(strategy.takeFrame())
    }

    @Test
    fun jpegsAreTurnedUprightAndNeverEnlarged() {
        // Rotations 90 and 270 stand for upright and upside-down displays. Each is tried with
        // portrait back, portrait front and landscape front cameras.
        val angles = listOf(false, true).flatMap { rotate180 ->
            listOf(true to false, true to true, false to true).map { (portrait, front) ->
                JPEGProcessor.getRotationAngle(Utils.needToRotateFrameBy180Degrees(if (rotate180) 270 else 90), portrait, front)
            }
        }
        // Upside down adds 180 modulo 360: 90 becomes 270, 270 becomes 90, and 0 becomes 180.
        assertEquals(listOf(90, 270, 0, 270, 90, 180), angles)

        val jpeg = JPEGProcessor.getFinalJpegFromPreviewFrame(nv21(faceImage()), 64, 48, 90, 1600, 90)
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // 64x48 is under 1600, so it is not scaled, and the 90-degree turn swaps its sides to
        // 48x64.
        assertEquals(48 to 64, image.width to image.height)
    }
}
