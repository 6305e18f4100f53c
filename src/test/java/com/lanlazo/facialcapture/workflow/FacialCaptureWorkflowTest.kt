/*
 * Exercises FacialCaptureWorkflowActivity end to end under Robolectric, with TestCamera shadowing
 * the camera. It also checks CountdownTimerView, PausableTimer, FacialCaptureResult parcelling and
 * FragmentLoader on their own. launch builds an activity from a job-settings JSON string, and the
 * getters always read the current activity, its fragment in the container and its result. Screen
 * changes and timers run on the main looper, so every click is followed by an idle and timeouts
 * are reached with idleFor. Frame analysis is given real time through settle instead.
 */
package com.lanlazo.facialcapture.workflow

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import com.lanlazo.facialcapture.TestCamera
import com.lanlazo.facialcapture.faceImage
import com.lanlazo.facialcapture.jpeg
import com.lanlazo.facialcapture.nv21
import com.lanlazo.facialcapture.settle
import com.lanlazo.facialcapture.workflow.api.FacialCaptureResult
import com.lanlazo.facialcapture.workflow.params.FacialCaptureWorkflowApi.Companion.FACIAL_CAPTURE_RESULT
import com.lanlazo.facialcapture.workflow.screen.AutoModeFailoverFragment
import com.lanlazo.facialcapture.workflow.screen.AutoModeHelpFragment
import com.lanlazo.facialcapture.workflow.screen.AutoModeTutorialFragment
import com.lanlazo.facialcapture.workflow.screen.ManualModeHelpFragment
import com.lanlazo.facialcapture.workflow.widget.CountdownTimerView
import com.lanlazo.misnap.events.ShutdownEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestCamera::class])
class FacialCaptureWorkflowTest {
    /**
     * Set by launch. Reading it before the first launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var launched: ActivityController<FacialCaptureWorkflowActivity>
    private val activity get() = launched.get()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Re-read on every access, so after a second launch these getters point at the new activity.
     * The `!!` fails when the container is empty.
     */
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.container)!!
    /**
     * Fails if the activity set no result intent or the intent holds no FacialCaptureResult.
     */
    private val result get() = shadowOf(activity).resultIntent.getParcelableExtra<FacialCaptureResult>(FACIAL_CAPTURE_RESULT)!!
    private val face = nv21(faceImage(640, 480))

    @Before
    fun addCamera() = TestCamera.addFrontCamera()

    private fun launch(settings: String) {
        val intent = Intent(RuntimeEnvironment.getApplication(), FacialCaptureWorkflowActivity::class.java)
            .putExtra("misnap.lanlazo.com.JobSettings", settings)
        // setup drives the activity through create, start and resume. The idle then lets posted
        // fragment transactions finish before the assertions.
        launched = Robolectric.buildActivity(FacialCaptureWorkflowActivity::class.java, intent).setup()
        looper.idle()
    }

    /**
     * requireView throws if the current screen has no view, and a missing id gives a
     * NullPointerException at performClick.
     */
    private fun click(id: Int) {
        screen.requireView().findViewById<View>(id).performClick()
        looper.idle()
    }

    private fun text(id: Int) = screen.requireView().findViewById<TextView>(id).text.toString()

    // A preview frame, then time for its analysis to end: the controller drops frames while busy
    private fun showFace(millis: Long = 100, image: ByteArray = face) {
        TestCamera.showPreviewFrame(image)
        settle(millis) { false }
    }

    @Test
    fun autoCaptureFromTheTutorialEndsWithTheResult() {
        launch("""{"FacialCaptureAutoCaptureTrigger":"IQA_ONLY","FacialCaptureTriggerDelay":100}""")
        assertTrue(screen is AutoModeTutorialFragment)
        click(R.id.buttonContinue)

        // The 300 ms wait is longer than the 100 ms trigger delay set above, and the next
        // identical frame ends the workflow.
        showFace(300)
        assertEquals("Hold still", text(R.id.message))
        TestCamera.showPreviewFrame(face)
        settle { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result code is the trigger name, and a clean capture leaves no warnings.
        assertEquals("IQA_ONLY", result.resultCode)
        assertEquals(emptyList<String>(), result.warnings)
        assertTrue(result.image.size > 100)
    }

    @Test
    fun theTimeoutLeadsToFailoverAndOnToManualCapture() {
        launch("""{"FacialCaptureWorkflowShowTutorialScreen":false,"FacialCaptureWorkflowTimeout":2000}""")
        // Nothing changes at 1800 ms of the 2000 ms timeout. The remaining 200 ms moves the
        // workflow to the failover screen.
        looper.idleFor(Duration.ofMillis(1800))
        assertTrue(screen is FacialCaptureFragment)
        looper.idleFor(Duration.ofMillis(200))
        assertTrue(screen is AutoModeFailoverFragment)

        click(R.id.buttonManualCapture)
        // Set before the capture button is pressed. A two-face picture still completes with
        // resultCode MANUAL and a MULTIPLE_FACES warning.
        TestCamera.picture = jpeg(faceImage(faces = 2))
        click(R.id.buttonCapture)
        settle { activity.isFinishing }

        assertEquals("MANUAL", result.resultCode)
        assertEquals(listOf("MULTIPLE_FACES"), result.warnings)
    }

    @Test
    fun helpScreensContinueOrCancelTheWorkflow() {
        val shutdowns = mutableListOf<ShutdownEvent>()
        // EventBus finds the annotated method on this anonymous object. It is registered only
        // around the cancel click, so only that click's shutdown events are counted.
        val subscriber = object {
            @Subscribe
            fun onEvent(event: ShutdownEvent) {
                shutdowns += event
            }
        }
        // Capture mode 1 opens straight on the capture screen. Help followed by Continue returns
        // to it.
        launch("""{"MiSnapCaptureMode":1}""")
        click(R.id.buttonHelp)
        assertTrue(screen is ManualModeHelpFragment)
        click(R.id.buttonContinue)
        assertTrue(screen is FacialCaptureFragment)

        // A second activity is launched, and the getters now follow it. Without the tutorial it
        // starts on capture, and the help shown from there is the auto-mode one.
        launch("""{"FacialCaptureWorkflowShowTutorialScreen":false}""")
        click(R.id.buttonHelp)
        assertTrue(screen is AutoModeHelpFragment)
        click(R.id.buttonContinue)
        click(R.id.buttonHelp)
        EventBus.getDefault().register(subscriber)
        click(R.id.button_cancel)
        EventBus.getDefault().unregister(subscriber)

        // Cancel on the help screen sends exactly one shutdown event and finishes the activity.
        assertEquals(listOf(ShutdownEvent(4)), shutdowns)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun talkBackSpeaksEachTextToSpeechEvent() {
        val talkBack = AccessibilityServiceInfo()
        // The field is set by reflection because it has no public setter. The enabled service then
        // carries the settings-activity name that the workflow is expected to take as TalkBack.
        ReflectionHelpers.setField(talkBack, "mSettingsActivityName", "TalkBackSettings")
        val accessibility = RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager::class.java)
        shadowOf(accessibility).setEnabledAccessibilityServiceList(listOf(talkBack))

        launch("{}")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test reports a successful engine init itself, then idles so the queued speech runs.
        // The first spoken text is the tutorial's.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        looper.idle()
        assertEquals(activity.getString(R.string.facialcapture_auto_mode_tutorial_tts), tts.lastSpokenText)

        // Full teardown of the activity must shut the speech engine down.
        launched.pause().stop().destroy()
        assertTrue(tts.isShutdown)
    }

    @Test
    fun theCountdownTicksThroughTheHoldStillAndMessagesWaitTheirDelay() {
        val noFace = nv21(faceImage(640, 480, faces = 0))
        launch("""{"FacialCaptureWorkflowShowTutorialScreen":false,"FacialCaptureTriggerDelay":3000}""")
        showFace()
        // The no-face frame arrives right after the hold-still one, yet the message stays Hold
        // still: a new message waits out its delay.
        showFace(image = noFace)
        assertEquals("Hold still", text(R.id.message))
        assertEquals("3", text(R.id.countdownTimer))

        // With a 3000 ms delay and three labels, each 1000 ms of looper time drops one label, and
        // the last tick clears the text.
        val ticks = (1..3).map {
            looper.idleFor(Duration.ofMillis(1000))
            text(R.id.countdownTimer)
        }
        assertEquals(listOf("2", "1", ""), ticks)
        showFace(image = noFace)
        assertEquals("No face found", text(R.id.message))
    }

    @Test
    fun aCountdownTakesItsDefaultStyleAndAcceptsTheTimeBeforeItsLabels() {
        val app = RuntimeEnvironment.getApplication()
        val styled = CountdownTimerView(app)
        assertEquals(listOf("3", "2", "1") to 333, styled.getLabels() to styled.getDelayInterval())

        // With zero style attribute and zero style resource no defaults apply. 3000 ms set before
        // two labels gives 1500 ms per label.
        val plain = CountdownTimerView(app, null, 0, 0)
        plain.setTime(3000)
        plain.setLabels(listOf("2", "1"))
        assertEquals(1500, plain.getDelayInterval())
    }

    @Test
    fun aPausedTimerCountsOnlyItsRunningTime() {
        var runs = 0
        val task = Runnable { runs++ }
        // Under Robolectric's paused looper, idleFor also advances SystemClock.uptimeMillis, which
        // the timer uses as its clock.
        val timer = PausableTimer(Looper.getMainLooper(), SystemClock::uptimeMillis)

        timer.start(task, 1000)
        looper.idleFor(Duration.ofMillis(400))
        timer.pause(task)
        looper.idleFor(Duration.ofMillis(5000))
        // 400 ms of 1000 ran before the pause, and the 5000 ms paused time is not counted. The
        // task therefore fires only after 600 more ms: not at 599, but at 600.
        timer.resume(task)
        looper.idleFor(Duration.ofMillis(599))
        assertEquals(0, runs)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, runs)
    }

    @Test
    fun theResultGoesThroughAParcel() {
        val parcel = Parcel.obtain()
        FacialCaptureResult(byteArrayOf(1, 2), "SMILE", listOf("NO_FACE")).writeToParcel(parcel, 0)
        // Rewinds to the start, since reading would otherwise begin where writing ended.
        parcel.setDataPosition(0)

        val read = FacialCaptureResult.CREATOR.createFromParcel(parcel)
        assertArrayEquals(byteArrayOf(1, 2), read.image)
        assertEquals("SMILE" to listOf("NO_FACE"), read.resultCode to read.warnings)
    }

    @Test
    fun aNewScreenClearsTheOverlays() {
        launch("{}")
        val fragments = activity.supportFragmentManager
        // The overlay is tagged OVERLAY_ followed by the fragment's simple class name.
        // Transactions commit asynchronously, so the looper is idled before each lookup.
        FragmentLoader.showOverlay(R.id.container, fragments, ManualModeHelpFragment())
        looper.idle()
        assertTrue(fragments.findFragmentByTag("OVERLAY_ManualModeHelpFragment") != null)

        // Showing a screen removes the overlay and replaces the container's fragment.
        FragmentLoader.showScreen(R.id.container, fragments, AutoModeHelpFragment())
        looper.idle()
        assertNull(fragments.findFragmentByTag("OVERLAY_ManualModeHelpFragment"))
        assertTrue(screen is AutoModeHelpFragment)
    }
}
