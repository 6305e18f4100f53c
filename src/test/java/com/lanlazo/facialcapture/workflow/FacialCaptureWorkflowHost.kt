/*
 * Runs the whole workflow once as a manual tool rather than a check: it makes no assertions and
 * reports only by printing. The instance subscribes itself to the default EventBus for speech
 * events and hooks fragment resumes before setup. It then feeds each file through TestCamera as an
 * NV21 preview scaled to the camera's preview size, advancing the main looper between frames. The
 * result code and the parcelled FacialCaptureResult are read back from the activity's Robolectric
 * shadow.
 */
package com.lanlazo.facialcapture.workflow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lanlazo.facialcapture.TestCamera
import com.lanlazo.facialcapture.nv21
import com.lanlazo.facialcapture.settle
import com.lanlazo.facialcapture.workflow.api.FacialCaptureResult
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowApi.Companion.FACIAL_CAPTURE_RESULT
import com.lanlazo.facialcapture.workflow.screen.AutoModeTutorialFragment
import com.lanlazo.misnap.events.TextToSpeechEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * The workflow's start: launches the activity with -Djob's settings, with Robolectric as the device and
 * the image files of -Dframes (comma-separated) as the front camera's frames, 1 s apart. In manual mode
 * it presses the capture button after the last frame, which is the picture. Prints each screen, each
 * message and the activity's result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestCamera::class])
class FacialCaptureWorkflowHost {
    private val app = RuntimeEnvironment.getApplication()

    @Subscribe
    fun onEvent(event: TextToSpeechEvent) = println("message: ${event.spokenTextString ?: app.getString(event.spokenTextId)}")

    @Test
    fun run() {
        // A missing property gives an empty string, whose single blank piece is filtered out.
        // Names are not trimmed, so a space after a comma becomes part of the file name.
        val files = System.getProperty("frames", "").split(',').filter { it.isNotBlank() }.map(::File)
        TestCamera.addFrontCamera()
        // Registered before launch so that the first screen's messages are caught.
        EventBus.getDefault().register(this)
        val intent = Intent(app, FacialCaptureWorkflowActivity::class.java)
            .putExtra("misnap.lanlazo.com.JobSettings", System.getProperty("job", "{}"))
        // get() returns the activity before its lifecycle runs, which lets the callbacks below see
        // the very first screen resume. With false, only fragments of the activity's own manager
        // are reported, not their children.
        val launched = Robolectric.buildActivity(FacialCaptureWorkflowActivity::class.java, intent)
        val activity = launched.get()
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) = println("screen: ${f.javaClass.simpleName}")
        }, false)
        launched.setup()
        val screen = { activity.supportFragmentManager.findFragmentById(R.id.container) }
        // Clicks only a view that exists and is shown, and reports whether it did. The idle runs
        // the click's posted work, such as a screen change, before the next check.
        val press = { id: Int ->
            val pressed = screen()?.view?.findViewById<View>(id)?.takeIf { it.isShown }?.performClick() != null
            shadowOf(Looper.getMainLooper()).idle()
            pressed
        }

        if (screen() is AutoModeTutorialFragment && press(R.id.buttonContinue)) println("pressed: Continue")
        for (file in files) {
            // Frames stop once the activity finishes or another screen, such as failover, replaces
            // capture.
            if (activity.isFinishing || screen() !is FacialCaptureFragment) break
            // The `!!` throws if the workflow never opened the camera.
            val size = TestCamera.opened!!.parameters.previewSize
            val image = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            TestCamera.showPreviewFrame(nv21(Bitmap.createScaledBitmap(image, size.width, size.height, true)))
            println("frame: ${file.name}")
            // 100 steps of 10 ms give one second per frame. The looper clock and real time both
            // move, so main-thread timers and background analysis can progress together.
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
        }
        // In auto mode the capture button is usually not shown, so press does nothing and only the
        // wait for finishing follows.
        if (!activity.isFinishing && files.isNotEmpty()) {
            TestCamera.picture = files.last().readBytes()
            if (press(R.id.buttonCapture)) println("pressed: Capture")
            settle { activity.isFinishing }
        }

        val code = shadowOf(activity).resultCode
        println("activity result: ${if (!activity.isFinishing) "none, the activity is running" else if (code == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"}")
        // With no result intent or no parcelled result, nothing more is printed.
        shadowOf(activity).resultIntent?.getParcelableExtra<FacialCaptureResult>(FACIAL_CAPTURE_RESULT)?.run {
            val jpeg = BitmapFactory.decodeByteArray(image, 0, image.size)
            println("resultCode: $resultCode, warnings: $warnings, JPEG: ${image.size} bytes, ${jpeg.width}x${jpeg.height}")
        }
        // The default bus is process-wide, so leaving this instance registered would keep it
        // receiving events after the run.
        EventBus.getDefault().unregister(this)
    }
}
